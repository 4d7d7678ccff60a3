/*
 * Removes the observer from the owner's lifecycle when Compose disposes the effect that returned
 * this object, so lifecycle events stop reaching it.
 */
package com.oblano.color.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class GalleryLifecycleDisposable(
    val lifecycleOwner: LifecycleOwner,
    val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
