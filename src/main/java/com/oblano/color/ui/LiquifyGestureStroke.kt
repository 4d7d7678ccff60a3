/*
 * Turns one pointer gesture into a liquify stroke in the editor's retouch parameters. The first
 * touch is mapped into image coordinates, and the gesture is refused when the stroke list is
 * already full. Each later move rebuilds the stroke list through the view model. Releasing the
 * pointer commits the gesture, and any other exit cancels it.
 */
package com.oblano.color.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.oblano.color.engine.ImageViewport
import com.oblano.color.model.LiquifyStroke
import com.oblano.color.vm.EditorViewModel
import kotlin.math.hypot

internal suspend fun AwaitPointerEventScope.awaitLiquifyStroke(
    vm: EditorViewModel,
    tools: MaskTools,
    currentViewport: State<ImageViewport>
) {
    val down = awaitFirstDown()
    // A touch that maps to no image point ends the function before the view model is touched.
    val origin = currentViewport.value.toImage(down.position.x, down.position.y) ?: return
    // This list is captured once, so each update rebuilds it as this list plus a single stroke and
    // replaces the previous pending one rather than adding to it.
    val existing = vm.params.retouch.liquifyStrokes
    if (existing.size >= LiquifyStroke.MAX_STROKES) {
        vm.setMessage("自由液化已达 16 笔上限，可先撤销或清空")
        return
    }
    var committed = false
    try {
        down.consume()
        while (true) {
            val event = awaitPointerEvent()
            // A second pressed pointer aborts the stroke.
            if (event.changes.count { it.pressed } > 1) break
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            val point = currentViewport.value.toImage(change.position.x, change.position.y, true)
            // A point no more than 0.002 from the origin adds no stroke, so a still tap leaves the
            // list unchanged.
            if (point != null && hypot(point.x - origin.x, point.y - origin.y) > 0.002f) {
                // The pending stroke always runs from the down point to the current point.
                val stroke = LiquifyStroke(origin.x, origin.y, point.x, point.y, tools.liquifyRadius)
                vm.updateParams(
                    vm.params.copy(retouch = vm.params.retouch.copy(liquifyStrokes = existing + stroke)),
                    false
                )
            }
            change.consume()
            if (!change.pressed) {
                vm.commitGesture()
                committed = true
                break
            }
        }
    } finally {
        // A second pointer, a lost pointer or a thrown cancellation all reach here uncommitted.
        if (!committed) vm.cancelGesture()
    }
}
