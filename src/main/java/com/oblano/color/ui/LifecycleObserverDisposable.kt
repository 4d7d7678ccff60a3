package com.oblano.color.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.oblano.color.vm.EditorViewModel

internal class LifecycleObserverDisposable(
    val lifecycleOwner: LifecycleOwner,
    val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * Watches the app's lifecycle for AppContent: going to the background lets the view model cancel
 * a running export or batch (onAppBackgrounded); coming back bumps refreshKey, so announcements,
 * the update check and the unread support count load again.
 */
internal fun observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    vm: EditorViewModel,
    refreshKey: MutableState<Int>,
): LifecycleObserverDisposable {
    var stopped = false
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> { stopped = true; vm.onAppBackgrounded() }
            Lifecycle.Event.ON_START -> if (stopped) { stopped = false; refreshKey.value++ }
            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return LifecycleObserverDisposable(lifecycleOwner, observer)
}
