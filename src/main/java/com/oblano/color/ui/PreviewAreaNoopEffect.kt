/*
 * A disposable effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.oblano.color.ui

import androidx.compose.runtime.DisposableEffectResult

private class PreviewAreaNoopEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
