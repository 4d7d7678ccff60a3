package com.oblano.color.engine

import android.graphics.Bitmap

/**
 * 预览直方图：亮度与 RGB 各 256 格，每条按自身峰值归一（峰值为 1）；
 * 另记阴影/高光溢出像素占比（百分比）。
 */
class Histogram(
    val luma: FloatArray,
    val red: FloatArray,
    val green: FloatArray,
    val blue: FloatArray,
    val clippedLowPct: Float,
    val clippedHighPct: Float,
) {
    companion object {
        private const val BINS = 256

        /** 按最长边约 256 像素的步长采样位图像素；全透明像素不计入。 */
        fun of(bitmap: Bitmap): Histogram {
            val step = maxOf(1, maxOf(bitmap.width, bitmap.height) / 256)
            val luma = IntArray(BINS)
            val red = IntArray(BINS)
            val green = IntArray(BINS)
            val blue = IntArray(BINS)
            var low = 0
            var high = 0
            var total = 0
            val row = IntArray(bitmap.width)
            for (y in 0 until bitmap.height step step) {
                bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
                for (x in 0 until bitmap.width step step) {
                    val p = row[x]
                    if (p ushr 24 == 0) continue
                    val r = p shr 16 and 0xff
                    val g = p shr 8 and 0xff
                    val b = p and 0xff
                    // Rec.709 luma, as ReferenceInspector uses.
                    val l = (0.2126f * r + 0.7152f * g + 0.0722f * b + 0.5f).toInt().coerceIn(0, 255)
                    luma[l]++; red[r]++; green[g]++; blue[b]++
                    // Within 2 levels of pure black or white counts as clipped.
                    if (l <= 2) low++
                    if (l >= 253) high++
                    total++
                }
            }
            val pct = if (total == 0) 0f else 100f / total
            return Histogram(
                peakScaled(luma), peakScaled(red), peakScaled(green), peakScaled(blue),
                clippedLowPct = low * pct,
                clippedHighPct = high * pct,
            )
        }

        private fun peakScaled(bins: IntArray): FloatArray {
            val peak = bins.maxOrNull()?.takeIf { it > 0 } ?: return FloatArray(bins.size)
            return FloatArray(bins.size) { bins[it].toFloat() / peak }
        }
    }
}
