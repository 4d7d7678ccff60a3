/*
 * Copies a bitmap and paints clone-stamp strokes into it. Each stroke's normalized points become
 * line segments, and any output pixel closer than the stroke radius to a segment is blended with
 * the source pixel found at the stroke's offset. render always starts from a fresh ARGB_8888 copy.
 * renderIncremental instead reuses a cached mutable output and paints only the strokes appended
 * after the cached list. applyStroke always samples the unmodified source, so later strokes never
 * copy what earlier strokes painted.
 */
package com.oblano.color.engine

import android.graphics.Bitmap
import android.graphics.Color
import com.oblano.color.model.CloneStroke
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Rasterizes clone-stamp geometry into pixels.
 */
object CloneRasterizer {
    /**
     * With no strokes the result is the same object as source, not a copy.
     */
    fun render(source: Bitmap, strokes: List<CloneStroke>): Bitmap {
        CloneStroke.validate(strokes)
        if (strokes.isEmpty()) return source
        val output = source.copy(Bitmap.Config.ARGB_8888, true)
            ?: error("无法分配仿制修补图像")
        try {
            for (stroke in strokes) applyStroke(source, output, stroke)
            return output
        } catch (t: Throwable) {
            output.recycle()
            throw t
        }
    }

    /**
     * Applies only strokes not already present in [cachedOutput]; unrelated,
     * shortened or unusable caches fall back to a complete rasterization.
     */
    fun renderIncremental(
        source: Bitmap,
        strokes: List<CloneStroke>,
        cachedSource: Bitmap?,
        cachedStrokes: List<CloneStroke>?,
        cachedOutput: Bitmap?,
    ): Bitmap {
        CloneStroke.validate(strokes)
        if (strokes.isEmpty()) return source
        // Any mismatch falls back to a full render. The cache must come from the identical source
        // instance, be a live mutable bitmap of the same size, and hold a non-empty prefix of
        // strokes; e.g. cached strokes A,B,C with strokes A,B,C,D,E leaves only D and E to apply.
        if (
            cachedSource !== source ||
            cachedOutput == null ||
            cachedOutput.isRecycled ||
            !cachedOutput.isMutable ||
            cachedOutput.width != source.width ||
            cachedOutput.height != source.height ||
            cachedStrokes.isNullOrEmpty() ||
            strokes.size < cachedStrokes.size ||
            strokes.subList(0, cachedStrokes.size) != cachedStrokes
        ) return render(source, strokes)
        // The caller's cached bitmap is modified in place and returned; when strokes equals
        // cachedStrokes nothing is painted.
        for (index in cachedStrokes.size until strokes.size) {
            applyStroke(source, cachedOutput, strokes[index])
        }
        return cachedOutput
    }

    private fun applyStroke(source: Bitmap, output: Bitmap, stroke: CloneStroke) {
        val width = source.width
        val height = source.height
        // The radius is a fraction of the shorter side, e.g. 0.05 on a 2000×1000 image gives 50
        // px.
        val radius = stroke.radius * minOf(width, height)
        val tileSize = 64
        val tilesX = (width + tileSize - 1) / tileSize
        val buckets = mutableMapOf<Int, MutableList<Segment>>()
        // A single point becomes a zero-length segment, which paints a round dot.
        val rawSegments = if (stroke.points.size == 1) {
            listOf(stroke.points.first() to stroke.points.first())
        } else {
            stroke.points.zipWithNext()
        }
        for ((start, end) in rawSegments) {
            // Subtracting 0.5 aligns normalized coordinates with pixel centres, because pixels are
            // later tested at their integer indices.
            val segment = Segment(
                start.x * width - 0.5f,
                start.y * height - 0.5f,
                end.x * width - 0.5f,
                end.y * height - 0.5f,
            )
            // The segment's box, grown by the radius and clamped to the image, is converted to
            // tile indices; e.g. x from 100 to 130 with radius 50 spans pixels 50..180, so tiles
            // 0..2.
            val left = floor(minOf(segment.startX, segment.endX) - radius).toInt()
                .coerceIn(0, width - 1) / tileSize
            val top = floor(minOf(segment.startY, segment.endY) - radius).toInt()
                .coerceIn(0, height - 1) / tileSize
            val right = ceil(maxOf(segment.startX, segment.endX) + radius).toInt()
                .coerceIn(0, width - 1) / tileSize
            val bottom = ceil(maxOf(segment.startY, segment.endY) + radius).toInt()
                .coerceIn(0, height - 1) / tileSize
            for (tileY in top..bottom) {
                for (tileX in left..right) {
                    buckets.getOrPut(tileY * tilesX + tileX) { mutableListOf() } += segment
                }
            }
        }

        // The offset is also normalized; a destination pixel (x, y) reads the source at (x + dx, y
        // + dy).
        val dx = stroke.offset.x * width
        val dy = stroke.offset.y * height
        val tileBuffer = IntArray(tileSize * tileSize)
        // One extra row and column hold the right and bottom neighbours needed for bilinear
        // sampling.
        val sourceTile = IntArray((tileSize + 1) * (tileSize + 1))
        for ((tileIndex, segments) in buckets) {
            val tileLeft = (tileIndex % tilesX) * tileSize
            val tileTop = (tileIndex / tilesX) * tileSize
            val tileWidth = minOf(tileSize, width - tileLeft)
            val tileHeight = minOf(tileSize, height - tileTop)
            // With tileLeft 64, width 64 and dx 10.5, the source columns run from 74 to
            // floor(137.5)+1 = 138, i.e. 65 columns, which fits the buffer.
            val sourceLeft = floor(tileLeft + dx).toInt().coerceIn(0, width - 1)
            val sourceTop = floor(tileTop + dy).toInt().coerceIn(0, height - 1)
            val sourceRight = (floor(tileLeft + tileWidth - 1 + dx).toInt() + 1)
                .coerceIn(0, width - 1)
            val sourceBottom = (floor(tileTop + tileHeight - 1 + dy).toInt() + 1)
                .coerceIn(0, height - 1)
            val sourceWidth = sourceRight - sourceLeft + 1
            source.getPixels(
                sourceTile,
                0,
                sourceWidth,
                sourceLeft,
                sourceTop,
                sourceWidth,
                sourceBottom - sourceTop + 1,
            )
            output.getPixels(tileBuffer, 0, tileWidth, tileLeft, tileTop, tileWidth, tileHeight)

            // Coordinates are clamped only at the far edges, so at the last column the neighbour
            // ix+1 repeats the edge pixel.
            fun sampleSource(x: Int, y: Int): Int {
                val sampleX = x.coerceAtMost(width - 1)
                val sampleY = y.coerceAtMost(height - 1)
                return sourceTile[
                    (sampleY - sourceTop) * sourceWidth + (sampleX - sourceLeft)
                ]
            }

            // Bilinearly interpolates the 8-bit channel selected by shift, then mixes it with the
            // destination by alpha.
            fun channel(c00: Int, fx: Float, c10: Int, c01: Int, c11: Int, dst: Int, alpha: Float, fy: Float, shift: Int): Int {
                fun c(argb: Int) = ((argb ushr shift) and 0xFF).toFloat()
                val sourceValue = (c(c00) * (1f - fx) + c(c10) * fx) * (1f - fy) +
                    (c(c01) * (1f - fx) + c(c11) * fx) * fy
                return ((c(dst) * (1f - alpha)) + sourceValue * alpha).roundToInt().coerceIn(0, 255)
            }

            for (localY in 0 until tileHeight) {
                for (localX in 0 until tileWidth) {
                    val x = tileLeft + localX
                    val y = tileTop + localY
                    val px = x.toFloat()
                    val py = y.toFloat()
                    val sx = px + dx
                    val sy = py + dy
                    // Pixels whose source position lies outside the image are left unchanged.
                    if (sx < 0f || sy < 0f || sx > width - 1 || sy > height - 1) continue
                    // Starting at radius means only pixels strictly inside the stroke are painted,
                    // using the nearest segment.
                    var distance = radius
                    for (segment in segments) {
                        distance = minOf(distance, segment.distance(px, py))
                    }
                    if (distance >= radius) continue
                    // Inside hardness × radius the stroke is fully opaque; beyond it a smoothstep
                    // falls to 0 at the radius. For example, radius 50, hardness 0.6 and distance
                    // 40 give t = 10/20 = 0.5, so alpha is 0.5.
                    val alpha = if (stroke.hardness == 1f || distance <= stroke.hardness * radius) {
                        1f
                    } else {
                        val t = ((radius - distance) / ((1f - stroke.hardness) * radius)).coerceIn(0f, 1f)
                        t * t * (3f - 2f * t)
                    }
                    val ix = floor(sx).toInt()
                    val iy = floor(sy).toInt()
                    val fx = sx - ix
                    val fy = sy - iy
                    val c00 = sampleSource(ix, iy)
                    val c10 = sampleSource(ix + 1, iy)
                    val c01 = sampleSource(ix, iy + 1)
                    val c11 = sampleSource(ix + 1, iy + 1)
                    val dst = tileBuffer[localY * tileWidth + localX]
                    // The written pixel is always fully opaque, whatever alpha either input had.
                    tileBuffer[localY * tileWidth + localX] = Color.argb(
                        255,
                        channel(c00, fx, c10, c01, c11, dst, alpha, fy, 16),
                        channel(c00, fx, c10, c01, c11, dst, alpha, fy, 8),
                        channel(c00, fx, c10, c01, c11, dst, alpha, fy, 0),
                    )
                }
            }
            // Tiles that hold no segment are never read or written.
            output.setPixels(tileBuffer, 0, tileWidth, tileLeft, tileTop, tileWidth, tileHeight)
        }
    }

    private data class Segment(
        val startX: Float,
        val startY: Float,
        val endX: Float,
        val endY: Float,
    ) {
        /**
         * Projects the point onto the segment with t clamped to 0..1; a zero-length segment
         * measures from its start point.
         */
        fun distance(px: Float, py: Float): Float {
            val dx = endX - startX
            val dy = endY - startY
            val denominator = dx * dx + dy * dy
            val t = if (denominator == 0f) 0f else
                (((px - startX) * dx + (py - startY) * dy) / denominator).coerceIn(0f, 1f)
            return hypot(
                (px - startX - t * dx).toDouble(),
                (py - startY - t * dy).toDouble(),
            ).toFloat()
        }
    }
}
