/*
 * Turns pinch and drag gestures into crop state. Zoom is clamped to 1..4, and pan is stored as
 * offsets normalized to -1..1 of the travel the zoomed image has beyond the square viewport.
 */
package com.oblano.color.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.min

suspend fun PointerInputScope.detectAvatarCropGestures(
    aspect: Float,
    zoom: MutableFloatState,
    boxSize: MutableState<IntSize>,
    normOffsetX: MutableFloatState,
    normOffsetY: MutableFloatState,
) {
    detectTransformGestures(
        onGesture = { _, pan, zoomChange, _ ->
            val newZoom = (zoom.floatValue * zoomChange).coerceIn(1f, 4f)
            zoom.floatValue = newZoom
            val s = min(boxSize.value.width, boxSize.value.height)
                .coerceAtLeast(1)
                .toFloat()
            val srcW = if (aspect >= 1f) s * aspect else s
            val srcH = if (aspect >= 1f) s else s / aspect
            val maxTx = ((srcW * newZoom - s) / 2f).coerceAtLeast(1f)
            val maxTy = ((srcH * newZoom - s) / 2f).coerceAtLeast(1f)
            normOffsetX.floatValue = (normOffsetX.floatValue + pan.x / maxTx).coerceIn(-1f, 1f)
            normOffsetY.floatValue = (normOffsetY.floatValue + pan.y / maxTy).coerceIn(-1f, 1f)
        },
    )
}
