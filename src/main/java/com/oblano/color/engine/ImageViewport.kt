package com.oblano.color.engine

import com.oblano.color.model.Geometry
import com.oblano.color.model.MaskPoint

/**
 * Where one image sits inside the view, with zoom, pan and [geometry] applied,
 * so grading masks can be dragged in the geometry the user sees.
 */
data class ImageViewport(
    val imageWidth: Int,
    val imageHeight: Int,
    val viewWidth: Float,
    val viewHeight: Float,
    val zoom: Float,
    val panX: Float,
    val panY: Float,
    val geometry: Geometry = Geometry(),
) {
    /**
     * Sizes below 1 are raised so the scale stays finite. toImage still returns null for them.
     */
    private val outputSize = geometry.outputSize(imageWidth.coerceAtLeast(1), imageHeight.coerceAtLeast(1))
    /**
     * Fit the whole output inside the view, then zoom. A 4000x3000 output in an 800x800 view gives
     * 0.2, so the image is 800x600 with top at 100.
     */
    private val scale = minOf(
        viewWidth / outputSize.first.toFloat(),
        viewHeight / outputSize.second.toFloat(),
    ) * zoom
    val width = outputSize.first * scale
    val height = outputSize.second * scale
    val left = (viewWidth - width) / 2f + panX
    val top = (viewHeight - height) / 2f + panY

    /** Screen position to source-image 0..1 (null when off the image and [clamp] is false). */
    fun toImage(screenX: Float, screenY: Float, clamp: Boolean = false): MaskPoint? {
        if (imageWidth <= 0 || imageHeight <= 0 || width <= 0f || height <= 0f) return null
        val point = MaskPoint((screenX - left) / width, (screenY - top) / height)
        val output = if (clamp) point.clamped()
        else point.takeIf { it.x in 0f..1f && it.y in 0f..1f }
        // The 0..1 point is in output geometry here, and toSource takes it back to source space.
        // toScreen goes the other way through toOutput.
        return output?.let { geometry.toSource(it, imageWidth, imageHeight) }
    }

    /** Source-image 0..1 to the screen position the user sees. */
    fun toScreen(point: MaskPoint): MaskPoint {
        val output = geometry.toOutput(point, imageWidth, imageHeight)
        return MaskPoint(left + output.x * width, top + output.y * height)
    }
}
