/*
 * Runs a one-pointer drag that moves the relight point. Each position of the tracked pointer is
 * mapped into clamped image coordinates and sent to the view model as an uncommitted parameter
 * update. Releasing the pointer commits the gesture, while losing the pointer or any exception
 * cancels it.
 */
package com.oblano.color.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.oblano.color.engine.ImageViewport
import com.oblano.color.vm.EditorViewModel

internal suspend fun AwaitPointerEventScope.relightGesture(
    vm: EditorViewModel,
    currentViewport: State<ImageViewport>
) {
    val down = awaitFirstDown()
    // Once the pointer is down, the gesture is cancelled unless it ends with a release.
    try {
        down.consume()
        // If toImage returns null, the update is skipped and the previous relight point stays.
        currentViewport.value.toImage(down.position.x, down.position.y, clamp = true)?.let { p ->
            vm.updateParams(vm.params.copy(relightX = p.x, relightY = p.y), commitNow = false)
        }
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            // The tracked pointer is missing from this event, so the gesture is dropped without a
            // commit.
            if (change == null) {
                vm.cancelGesture()
                return
            }
            currentViewport.value.toImage(change.position.x, change.position.y, clamp = true)?.let { p ->
                vm.updateParams(vm.params.copy(relightX = p.x, relightY = p.y), commitNow = false)
            }
            change.consume()
            // The position is applied before the release check, so the commit includes the point
            // where the finger lifted.
            if (!change.pressed) {
                vm.commitGesture()
                return
            }
        }
    } catch (failure: Throwable) {
        // Coroutine cancellation is also caught here, and rethrowing keeps it propagating.
        vm.cancelGesture()
        throw failure
    }
}
