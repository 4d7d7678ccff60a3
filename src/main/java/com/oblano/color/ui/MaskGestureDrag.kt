/*
 * Handles one pointer gesture on the selected mask. On first touch it maps the press from view
 * pixels to a normalized source point, then picks a drag mode from the mask kind, the brush tools
 * and which handle lies within handleHitPx. Every later pointer position goes to applyDrag, which
 * rebuilds the shape from the shape captured at press time plus the total offset since the press,
 * so each move replaces the previous update instead of adding to it. The view model gets
 * updateSelectedMask on each move, commitGesture on release, and cancelGesture when the loop ends
 * any other way, including coroutine cancellation. toScreenOffset runs the mapping in reverse so
 * handles can be hit-tested in view pixels.
 */
package com.oblano.color.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.oblano.color.engine.ImageViewport
import com.oblano.color.engine.RetouchMapping
import com.oblano.color.model.MaskKind
import com.oblano.color.model.MaskPoint
import com.oblano.color.model.MaskShape
import com.oblano.color.model.MaskStroke
import com.oblano.color.model.Retouch
import com.oblano.color.vm.EditorViewModel
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Mutable holder so successive applyDrag calls can grow the current stroke's point list; it is
 * seeded with the press point.
 */
private class BrushPoints(var points: List<MaskPoint>)

/** Maps a normalized source point to view pixels through the retouch mapping and the viewport. */
private fun toScreenOffset(
    normalized: MaskPoint,
    aspect: Float,
    viewport: State<ImageViewport>,
    retouch: State<Retouch>,
): Offset {
    /**
     * Retouch mapping runs first because it works in normalized source space, then the viewport
     * turns the output point into view pixels.
     */
    val point = viewport.value.toScreen(RetouchMapping.toOutput(normalized, retouch.value, aspect))
    return Offset(point.x, point.y)
}

/** Native Kotlin pointer handling — no `detectDragGestures`. */
internal suspend fun AwaitPointerEventScope.maskGestureDrag(
    vm: EditorViewModel,
    maskIndex: Int,
    tools: MaskTools,
    handleHitPx: Float,
    currentViewport: State<ImageViewport>,
    currentRetouch: State<Retouch>,
) {
    val down = awaitFirstDown()
    // A press on a mask that is not selected returns before down is consumed, so other handlers
    // still receive it.
    if (vm.selectedMaskIndex != maskIndex) return
    val mask = vm.selectedMask ?: return
    val shape = mask.shape
    if (shape.kind == MaskKind.Full) return

    // A press that maps to no image point ends the gesture with no change and no cancel call.
    val downImage = currentViewport.value.toImage(down.position.x, down.position.y) ?: return
    val aspect = currentViewport.value.imageWidth.toFloat() / currentViewport.value.imageHeight
    // The clamped source point is the anchor that every later delta and the first brush point are
    // measured from.
    val positionNorm = RetouchMapping.toSource(downImage, currentRetouch.value, aspect).clamped()
    val start = down.position

    val mode = when (shape.kind) {
        MaskKind.Brush -> when {
            tools.movingBrush -> {
                // Moving an empty brush shows a message and returns before consuming the press.
                if (shape.strokes.isEmpty()) {
                    vm.setMessage("请先涂抹选区后再拖动位置")
                    return
                }
                MaskDragMode.MOVE_BRUSH
            }
            else -> {
                // Checked at press time because each painting gesture appends exactly one stroke.
                if (shape.strokes.size >= MaskShape.MAX_STROKES) {
                    vm.setMessage("已达 128 笔，请撤销或清空后继续")
                    return
                }
                MaskDragMode.PAINT_BRUSH
            }
        }
        MaskKind.Linear -> {
            val lineStart = toScreenOffset(shape.start, aspect, currentViewport, currentRetouch)
            val lineEnd = toScreenOffset(shape.end, aspect, currentViewport, currentRetouch)
            val distStart = hypot(start.x - lineStart.x, start.y - lineStart.y)
            val distEnd = hypot(start.x - lineEnd.x, start.y - lineEnd.y)
            when {
                // When both ends are within reach the nearer one wins and ties go to start. With
                // handleHitPx 40, distStart 30 and distEnd 20, the first test fails and the mode
                // is LINEAR_END.
                distStart <= handleHitPx && distStart <= distEnd -> MaskDragMode.LINEAR_START
                distEnd <= handleHitPx -> MaskDragMode.LINEAR_END
                else -> MaskDragMode.MOVE_SHAPE
            }
        }
        MaskKind.Radial -> {
            // Radii get a floor so the edge handles never collapse onto the centre handle.
            val rx = abs(shape.end.x - shape.start.x).coerceAtLeast(0.02f)
            val ry = abs(shape.end.y - shape.start.y).coerceAtLeast(0.02f)
            val center = toScreenOffset(shape.start, aspect, currentViewport, currentRetouch)
            val edgeX = toScreenOffset(
                MaskPoint((shape.start.x - rx).coerceIn(0f, 1f), shape.start.y),
                aspect, currentViewport, currentRetouch,
            )
            val edgeX2 = toScreenOffset(
                MaskPoint((shape.start.x + rx).coerceIn(0f, 1f), shape.start.y),
                aspect, currentViewport, currentRetouch,
            )
            val edgeY = toScreenOffset(
                MaskPoint(shape.start.x, (shape.start.y - ry).coerceIn(0f, 1f)),
                aspect, currentViewport, currentRetouch,
            )
            val edgeY2 = toScreenOffset(
                MaskPoint(shape.start.x, (shape.start.y + ry).coerceIn(0f, 1f)),
                aspect, currentViewport, currentRetouch,
            )
            // The diagonal handle sits at rx and ry times 0.7071 from the centre, and
            // RADIAL_CORNER divides by the same factor, so the handle ends up under the finger.
            val corner = toScreenOffset(
                MaskPoint(
                    (shape.start.x + rx * 0.7071f).coerceIn(0f, 1f),
                    (shape.start.y + ry * 0.7071f).coerceIn(0f, 1f),
                ),
                aspect, currentViewport, currentRetouch,
            )
            val distCorner = hypot(start.x - corner.x, start.y - corner.y)
            val distCenter = hypot(start.x - center.x, start.y - center.y)
            val dRx = minOf(
                hypot(start.x - edgeX.x, start.y - edgeX.y),
                hypot(start.x - edgeX2.x, start.y - edgeX2.y),
            )
            val dRy = minOf(
                hypot(start.x - edgeY.x, start.y - edgeY.y),
                hypot(start.x - edgeY2.x, start.y - edgeY2.y),
            )
            when {
                // The centre is tested first with a tighter radius, so on a small ellipse whose
                // edge handles crowd the centre, a press near the middle moves the shape instead
                // of resizing it.
                distCenter <= handleHitPx * 0.9f -> MaskDragMode.MOVE_SHAPE
                distCorner <= handleHitPx -> MaskDragMode.RADIAL_CORNER
                dRx <= handleHitPx && dRx <= dRy -> MaskDragMode.RADIAL_RX
                dRy <= handleHitPx -> MaskDragMode.RADIAL_RY
                else -> MaskDragMode.MOVE_SHAPE
            }
        }
        MaskKind.Full -> return
    }

    val brushPoints = BrushPoints(listOf(positionNorm))
    // These radii feed MOVE_SHAPE and the axis that RADIAL_RX or RADIAL_RY leaves unchanged; their
    // floor is 0.015, not the 0.02 used for hit-testing.
    val shapeRx = abs(shape.end.x - shape.start.x).coerceAtLeast(0.015f)
    val shapeRy = abs(shape.end.y - shape.start.y).coerceAtLeast(0.015f)

    // Stays false unless the pointer is released normally, so any other exit from the try block
    // runs cancelGesture.
    var completed = false
    try {
        down.consume()

        // Tap also paints a dot for the brush.
        if (mode == MaskDragMode.PAINT_BRUSH) {
            // With end equal to start no point is added, and the stroke holding only the press
            // point is appended, giving a dot.
            applyDrag(positionNorm, mode, brushPoints, vm, shape, tools, shapeRx, shapeRy, positionNorm)
        }

        while (true) {
            val event = awaitPointerEvent()
            // A second pressed finger ends the drag, and the finally block cancels it.
            if (event.changes.count { it.pressed } > 1) break
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Another handler consuming our pointer also ends the drag as cancelled.
            if (change.isConsumed) break
            // A null position skips the shape update, but the change is still consumed and checked
            // for release.
            val position = currentViewport.value.toImage(change.position.x, change.position.y, true)
            if (position != null) {
                val p = RetouchMapping.toSource(position, currentRetouch.value, aspect).clamped()
                applyDrag(positionNorm, mode, brushPoints, vm, shape, tools, shapeRx, shapeRy, p)
            }
            change.consume()
            if (!change.pressed) {
                vm.commitGesture()
                completed = true
                break
            }
        }
    } finally {
        if (!completed) vm.cancelGesture()
    }
}

private fun applyDrag(
    start: MaskPoint,
    mode: MaskDragMode,
    brushPoints: BrushPoints,
    vm: EditorViewModel,
    shape: MaskShape,
    tools: MaskTools,
    shapeRx: Float,
    shapeRy: Float,
    end: MaskPoint,
) {
    // Total offset since the press, not since the previous event.
    val dx = end.x - start.x
    val dy = end.y - start.y

    // Applies the transform to the press-time shape, so repeated calls overwrite rather than
    // compound.
    fun update(transform: MaskShape.() -> MaskShape) {
        val updated = shape.transform()
        vm.updateSelectedMask { it.copy(shape = updated) }
    }

    when (mode) {
        MaskDragMode.PAINT_BRUSH -> {
            val last = brushPoints.points.last()
            // Points closer than 0.002 to the last one are skipped. Once MAX_POINTS is reached,
            // further points are dropped and the message repeats on each move.
            if (end != last && hypot(end.x - last.x, end.y - last.y) >= 0.002f) {
                if (brushPoints.points.size < MaskStroke.MAX_POINTS) {
                    brushPoints.points = brushPoints.points + end
                } else {
                    vm.setMessage("单笔已达 2048 点，请松手后继续下一笔")
                }
            }
            // Appends to the press-time strokes, so each call replaces the growing stroke instead
            // of stacking copies of it.
            update {
                copy(
                    strokes = strokes + MaskStroke(
                        brushPoints.points,
                        tools.radius,
                        tools.erasing,
                    ),
                )
            }
        }
        // Each point is shifted and clamped on its own, so points pushed past an edge flatten
        // along it and do not come back when the drag reverses.
        MaskDragMode.MOVE_BRUSH -> {
            update {
                copy(
                    strokes = strokes.map { stroke ->
                        stroke.copy(
                            points = stroke.points.map { point ->
                                MaskPoint(
                                    (point.x + dx).coerceIn(0f, 1f),
                                    (point.y + dy).coerceIn(0f, 1f),
                                )
                            },
                        )
                    },
                )
            }
        }
        MaskDragMode.MOVE_SHAPE -> update {
            if (kind == MaskKind.Radial) {
                // The centre stays within 0.02 to 0.98, and the stored radii are re-applied around
                // it.
                val cx = (shape.start.x + dx).coerceIn(0.02f, 0.98f)
                val cy = (shape.start.y + dy).coerceIn(0.02f, 0.98f)
                // The radius is stored as |end − start|. End goes right or below when it fits and
                // is mirrored otherwise. For example, cx = 0.9 and shapeRx = 0.2 give end x = 0.7.
                val edgeX = if (cx + shapeRx <= 1f) cx + shapeRx else (cx - shapeRx).coerceAtLeast(0f)
                val edgeY = if (cy + shapeRy <= 1f) cy + shapeRy else (cy - shapeRy).coerceAtLeast(0f)
                copy(
                    start = MaskPoint(cx, cy),
                    end = MaskPoint(edgeX, edgeY),
                )
            } else {
                // The delta is clamped so the bounding box of start and end stays inside 0 to 1
                // and the shape keeps its size. With start.x 0.1, end.x 0.8 and dx −0.3, clampedDx
                // is −0.1 and the x values become 0.0 and 0.7.
                val minX = minOf(shape.start.x, shape.end.x)
                val maxX = maxOf(shape.start.x, shape.end.x)
                val minY = minOf(shape.start.y, shape.end.y)
                val maxY = maxOf(shape.start.y, shape.end.y)
                val clampedDx = dx.coerceIn(-minX, 1f - maxX)
                val clampedDy = dy.coerceIn(-minY, 1f - maxY)
                copy(
                    start = MaskPoint(shape.start.x + clampedDx, shape.start.y + clampedDy)
                        .clamped(),
                    end = MaskPoint(shape.end.x + clampedDx, shape.end.y + clampedDy)
                        .clamped(),
                )
            }
        }
        // A linear endpoint simply follows the pointer.
        MaskDragMode.LINEAR_START -> update { copy(start = end.clamped()) }
        MaskDragMode.LINEAR_END -> update { copy(end = end.clamped()) }
        MaskDragMode.RADIAL_RX -> update {
            // The x radius is the pointer's horizontal distance from the centre, limited to 0.02
            // to 0.95, while the y radius keeps shapeRy. With centre x 0.9 and pointer x 0.6, rx
            // is 0.3; 1.2 exceeds 1, so end x becomes 0.6.
            val rx = abs(end.x - shape.start.x).coerceIn(0.02f, 0.95f)
            val edgeX = if (shape.start.x + rx <= 1f) {
                shape.start.x + rx
            } else {
                (shape.start.x - rx).coerceAtLeast(0f)
            }
            val edgeY = if (shape.start.y + shapeRy <= 1f) {
                shape.start.y + shapeRy
            } else {
                (shape.start.y - shapeRy).coerceAtLeast(0f)
            }
            copy(end = MaskPoint(edgeX, edgeY))
        }
        MaskDragMode.RADIAL_RY -> update {
            // Mirrors RADIAL_RX on the y axis and keeps shapeRx for x.
            val ry = abs(end.y - shape.start.y).coerceIn(0.02f, 0.95f)
            val edgeX = if (shape.start.x + shapeRx <= 1f) {
                shape.start.x + shapeRx
            } else {
                (shape.start.x - shapeRx).coerceAtLeast(0f)
            }
            val edgeY = if (shape.start.y + ry <= 1f) {
                shape.start.y + ry
            } else {
                (shape.start.y - ry).coerceAtLeast(0f)
            }
            copy(end = MaskPoint(edgeX, edgeY))
        }
        MaskDragMode.RADIAL_CORNER -> update {
            // Dividing by 0.7071 inverts the handle placement. With centre x 0.5 and pointer x
            // 0.64, rx is about 0.198 and end x about 0.698.
            val rx = (abs(end.x - shape.start.x) / 0.7071f).coerceIn(0.02f, 0.95f)
            val ry = (abs(end.y - shape.start.y) / 0.7071f).coerceIn(0.02f, 0.95f)
            val edgeX = if (shape.start.x + rx <= 1f) {
                shape.start.x + rx
            } else {
                (shape.start.x - rx).coerceAtLeast(0f)
            }
            val edgeY = if (shape.start.y + ry <= 1f) {
                shape.start.y + ry
            } else {
                (shape.start.y - ry).coerceAtLeast(0f)
            }
            copy(end = MaskPoint(edgeX, edgeY))
        }
    }
}
