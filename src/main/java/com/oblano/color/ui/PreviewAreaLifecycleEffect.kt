/*
 * Cleans up a preview when the disposable effect leaves composition: it detaches the lifecycle
 * observer from its owner, then disposes the renderer.
 */
package com.oblano.color.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.oblano.color.engine.PreviewRenderer

private class PreviewAreaLifecycleEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val renderer: PreviewRenderer
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before the renderer is disposed.
        owner.lifecycle.removeObserver(observer)
        renderer.dispose()
    }
}
