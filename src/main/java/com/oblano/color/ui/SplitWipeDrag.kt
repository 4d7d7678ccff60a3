/*
 * Lets the user drag the split-view divider. A drag starts only when the first touch lands within
 * 44 dp of the divider's on-screen position. Each move then reports the pointer's fraction across
 * the viewport to the current change callback. Tracking stops on release or when the pointer is
 * missing from an event.
 */
package com.oblano.color.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import com.oblano.color.engine.ImageViewport
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.splitWipeDrag(
    splitX: Float,
    currentViewport: State<ImageViewport>,
    currentOnChange: State<(Float) -> Unit>
) {
    val down = awaitFirstDown()
    // splitX is a fraction of the viewport width: left 100, width 800 and splitX 0.5 give 500 px.
    val splitScreenX = currentViewport.value.left + currentViewport.value.width * splitX
    // Only drag when the touch lands close to the divider.
    if (!(abs(down.position.x - splitScreenX) <= 44.dp.toPx())) return
    down.consume()
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        // The width is floored at 1 to avoid dividing by zero. The result is clamped to 0.05–0.95,
        // so with left 100 a pointer at x 100 reports 0.05.
        currentOnChange.value(
            ((change.position.x - currentViewport.value.left) /
                currentViewport.value.width.coerceAtLeast(1f)).coerceIn(0.05f, 0.95f)
        )
        change.consume()
        if (!change.pressed) return
    }
}
