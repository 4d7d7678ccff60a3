/*
 * Clears the view's touch listener when the effect is disposed, which detaches any handler set
 * earlier.
 */
package com.oblano.color.ui

import androidx.compose.runtime.DisposableEffectResult

private class PreviewAreaTouchReset(
    private val view: OblaNoGLSurfaceView
) : DisposableEffectResult {
    override fun dispose() {
        view.setOnTouchListener(null)
    }
}
