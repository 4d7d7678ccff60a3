/*
 * Rasterizes a mask shape into a float weight grid whose size depends only on the shape's aspect,
 * with a long edge of 768, and packs it into bytes on request. Builder owns the shape, the weight
 * grid and a same-sized scratch grid. Each update either paints only the new segments of the last
 * brush stroke or rebuilds the whole grid. Brush strokes paint round-capped segments, keeping the
 * per-pixel maximum, and erase strokes subtract through the scratch grid. Linear and radial shapes
 * assign every pixel directly.
 */
package com.oblano.color.engine

import com.oblano.color.model.MaskKind
import com.oblano.color.model.MaskPoint
import com.oblano.color.model.MaskShape
import com.oblano.color.model.MaskStroke
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Turns a [MaskShape] into a fixed-size weight buffer.
 */
object MaskRasterizer {
    /** The long edge of the rasterized mask. */
    const val LONG_EDGE = 768

    /** The mask size is a function of the aspect alone. */
    fun sizes(aspect: Float): Pair<Int, Int> {
        // A non-finite, zero or negative aspect is treated as square, so the grid is never empty.
        val safeAspect = if (aspect.isFinite() && aspect > 0f) aspect else 1f
        // Aspect 1.5 gives 768 by 512 (768 / 1.5), and aspect 0.5 gives 384 by 768; a very thin
        // aspect keeps the short edge at no less than 2.
        val width = if (safeAspect >= 1f) LONG_EDGE else (LONG_EDGE * safeAspect).roundToInt().coerceAtLeast(2)
        val height = if (safeAspect <= 1f) LONG_EDGE else (LONG_EDGE / safeAspect).roundToInt().coerceAtLeast(2)
        return width to height
    }

    /**
     * A fresh Builder does one full rebuild in its init block, so this is a one-off rasterization
     * with no incremental reuse.
     */
    fun build(shape: MaskShape): Raster = Builder(shape).raster()

    /** 1 inside distance 1, fading to 0 across the feather band at its edge. */
    private fun falloff(distance: Float, feather: Float): Float =
        if (feather <= 0.001f) (if (distance < 1f) 1f else 0f)
        else 1f - smooth((distance - (1f - feather)) / feather)

    /**
     * Smoothstep on the clamped input: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both
     * ends.
     */
    private fun smooth(value: Float): Float {
        val x = value.coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }

    /**
     * Incremental owner of one mask's weight buffer.
     *
     * When only the last brush stroke grew by appended points, just the new
     * segments are painted onto the current buffer. A changed prefix, different
     * brush parameter or mid-list edit falls back to an exact full rebuild.
     */
    class Builder(initial: MaskShape) {
        var shape: MaskShape = initial
            private set
        var width = 0
            private set
        var height = 0
            private set
        /**
         * Counts only rebuilds triggered by update; the rebuild in init is not included.
         */
        var fullBuilds = 0
            private set
        var tailAppends = 0
            private set

        /**
         * coverage hands out this same array, so later updates change what a caller already holds.
         */
        private var weights = FloatArray(0)
        /**
         * Kept the same size as weights and used only while applying an erase stroke.
         */
        private var scratch = FloatArray(0)

        init {
            rebuild(initial)
        }

        /** Returns true only when the new shape reused the current buffer. */
        fun update(next: MaskShape): Boolean {
            // An equal shape leaves the buffer and both counters untouched.
            if (next == shape) return false
            // appendTail paints in place and reads the old shape, so shape is reassigned only
            // after it succeeds.
            if (appendTail(next)) {
                shape = next
                tailAppends += 1
                return true
            }
            rebuild(next)
            fullBuilds += 1
            return false
        }

        /**
         * Each call copies into a new array, mapping 0..1 to 0..255; for example 0.5 becomes 127.5
         * and rounds to 128.
         */
        fun raster(): Raster = Raster(
            width,
            height,
            ByteArray(weights.size) { index ->
                (weights[index].coerceIn(0f, 1f) * 255f).roundToInt().toByte()
            },
        )

        /** Exact coverage after painting and erasing, in 0..1. */
        fun coverage(): FloatArray = weights

        private fun rebuild(next: MaskShape) {
            shape = next
            val (nextWidth, nextHeight) = sizes(next.aspect)
            // The grid is reallocated only when its size changes; otherwise it is zeroed, because
            // brush painting keeps maxima and needs a clean start.
            if (nextWidth != width || nextHeight != height || weights.size != nextWidth * nextHeight) {
                width = nextWidth
                height = nextHeight
                weights = FloatArray(width * height)
                scratch = FloatArray(width * height)
            } else {
                weights.fill(0f)
            }
            when (next.kind) {
                MaskKind.Linear -> rasterizeLinear(next, weights)
                MaskKind.Radial -> rasterizeRadial(next, weights)
                MaskKind.Brush -> paintStrokes(next.strokes, next.feather)
                MaskKind.Full -> weights.fill(1f)
            }
        }

        /**
         * Reuse needs both shapes to be brushes with the same aspect, feather, endpoints and
         * stroke count, with every stroke before the last unchanged.
         */
        private fun appendTail(next: MaskShape): Boolean {
            val previous = shape
            if (
                previous.kind != MaskKind.Brush || next.kind != MaskKind.Brush ||
                previous.aspect != next.aspect || previous.feather != next.feather ||
                previous.start != next.start || previous.end != next.end ||
                previous.strokes.size != next.strokes.size || next.strokes.isEmpty()
            ) return false
            val tail = next.strokes.lastIndex
            for (index in 0 until tail) {
                if (previous.strokes[index] != next.strokes[index]) return false
            }
            val oldTail = previous.strokes[tail]
            val newTail = next.strokes[tail]
            // Erase strokes multiply the whole grid and cannot be extended segment by segment, so
            // an erase tail always triggers a full rebuild.
            if (oldTail.erase || newTail.erase || oldTail.radius != newTail.radius ||
                newTail.points.size < oldTail.points.size
            ) return false
            // Same count: reused only when no point moved; otherwise a full rebuild.
            if (newTail.points.size == oldTail.points.size) return newTail.points == oldTail.points
            for (index in oldTail.points.indices) {
                if (oldTail.points[index] != newTail.points[index]) return false
            }
            // Stroke radius is a fraction of the short edge: 0.05 on a 768 by 512 grid gives 25.6
            // pixels.
            val radius = newTail.radius * minOf(width, height)
            // Starting at the old point count makes the first new segment join the old last point.
            // Earlier segments are already painted. A tail that had no points starts with the
            // zero-length segment of its first point, as in paintStrokes.
            for (index in oldTail.points.size..newTail.points.lastIndex) {
                // Coercing index - 1 to 0 makes the first point of a stroke a zero-length segment,
                // which paints a dot.
                paintSegment(weights, newTail.points[(index - 1).coerceAtLeast(0)], newTail.points[index], radius, next.feather)
            }
            return true
        }

        private fun paintStrokes(strokes: List<MaskStroke>, feather: Float) {
            // Radius scales by the short edge in both axes, so brushes stay round when the grid is
            // not square.
            val size = minOf(width, height).toFloat()
            for (stroke in strokes) {
                val radius = stroke.radius * size
                if (!stroke.erase) {
                    for (index in stroke.points.indices) {
                        paintSegment(
                            weights,
                            stroke.points[(index - 1).coerceAtLeast(0)],
                            stroke.points[index],
                            radius,
                            feather,
                        )
                    }
                    continue
                }
                // An erase stroke is painted alone into scratch, then scales weights down: weight
                // 0.75 under scratch 0.6 becomes 0.3. Later strokes can paint over it again.
                scratch.fill(0f)
                for (index in stroke.points.indices) {
                    paintSegment(
                        scratch,
                        stroke.points[(index - 1).coerceAtLeast(0)],
                        stroke.points[index],
                        radius,
                        feather,
                    )
                }
                for (index in weights.indices) weights[index] *= 1f - scratch[index]
            }
        }

        private fun paintSegment(target: FloatArray, fromPoint: MaskPoint, toPoint: MaskPoint, radius: Float, feather: Float) {
            // A zero or negative radius paints nothing and also avoids dividing by zero below.
            if (radius <= 0f) return
            val fromX = fromPoint.x * width
            val fromY = fromPoint.y * height
            val toX = toPoint.x * width
            val toY = toPoint.y * height
            val dx = toX - fromX
            val dy = toY - fromY
            val lengthSquared = dx * dx + dy * dy
            // Only the segment's bounding box grown by the radius is visited, clipped to the grid.
            val x0 = floor(minOf(fromX, toX) - radius).toInt().coerceAtLeast(0)
            val x1 = ceil(maxOf(fromX, toX) + radius).toInt().coerceAtMost(width - 1)
            val y0 = floor(minOf(fromY, toY) - radius).toInt().coerceAtLeast(0)
            val y1 = ceil(maxOf(fromY, toY) + radius).toInt().coerceAtMost(height - 1)
            for (y in y0..y1) {
                val py = y + 0.5f - fromY
                for (x in x0..x1) {
                    val px = x + 0.5f - fromX
                    // Projects the pixel centre onto the segment and clamps it to the ends, giving
                    // round caps; a segment shorter than 0.01 pixel is treated as a single point.
                    val along = if (lengthSquared < 1e-4f) 0f else ((px * dx + py * dy) / lengthSquared).coerceIn(0f, 1f)
                    // Distance is in radius units, so 1 is the stroke edge.
                    val distance = hypot(px - along * dx, py - along * dy) / radius
                    val index = y * width + x
                    val value = falloff(distance, feather)
                    // Taking the maximum means overlapping segments and repeated points never push
                    // a pixel above a single stroke's value.
                    if (value > target[index]) target[index] = value
                }
            }
        }

        private fun rasterizeLinear(shape: MaskShape, target: FloatArray) {
            val px = shape.start.x * width
            val py = shape.start.y * height
            val vx = (shape.end.x - shape.start.x) * width
            val vy = (shape.end.y - shape.start.y) * height
            val lengthSquared = vx * vx + vy * vy
            // Endpoints closer than about 0.01 pixel leave the grid all zero, as rebuild left it.
            if (lengthSquared <= 1e-4f) return
            val band = shape.feather.coerceAtLeast(0.001f)
            for (y in 0 until height) for (x in 0 until width) {
                // t is the pixel's projection along start to end: 0 at start and 1 at end.
                val t = ((x + 0.5f - px) * vx + (y + 0.5f - py) * vy) / lengthSquared
                // With feather 0.4 the ramp runs from t = 0.3 to t = 0.7. A feather near 0 gives a
                // hard step at t = 0.5.
                target[y * width + x] = smooth((t - (1f - shape.feather) / 2f) / band)
            }
        }

        private fun rasterizeRadial(shape: MaskShape, target: FloatArray) {
            val cx = shape.start.x * width
            val cy = shape.start.y * height
            // Each axis radius comes from the end point's offset on that axis, so the shape is an
            // axis-aligned ellipse; the floor of 1% of the grid keeps it from collapsing.
            val rx = abs((shape.end.x - shape.start.x) * width).coerceAtLeast(width * 0.01f)
            val ry = abs((shape.end.y - shape.start.y) * height).coerceAtLeast(height * 0.01f)
            for (y in 0 until height) for (x in 0 until width) {
                val distance = hypot((x + 0.5f - cx) / rx, (y + 0.5f - cy) / ry)
                // Distance 1 is the ellipse edge; falloff keeps full weight inside 1 - feather.
                target[y * width + x] = falloff(distance, shape.feather)
            }
        }
    }

    /**
     * Weights are stored in Kotlin's signed Byte, so values above 127 read back as negative unless
     * masked with 0xFF.
     */
    data class Raster(val width: Int, val height: Int, val weights: ByteArray)
}
