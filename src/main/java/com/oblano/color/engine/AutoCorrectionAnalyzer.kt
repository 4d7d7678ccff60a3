/*
 * Estimates automatic exposure, temperature and tint for a bitmap. Opaque pixels from a copy no
 * larger than 256 on its long side are decoded to linear light, and near-gray non-skin pixels are
 * summed separately. A 61x61 grid search picks the temperature and tint whose gains best cancel
 * the gray average's red/green and blue/green ratios. Exposure then moves the median balanced
 * luminance toward the linear value of 0.46, held back so bright peaks stay under 0.98.
 */
package com.oblano.color.engine

import android.graphics.Bitmap
import com.oblano.color.model.EditParams
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

internal object AutoCorrectionAnalyzer {
    fun analyze(source: Bitmap): EditParams {
        // 色温只观察非肤色中性区域。
        val maxSide = 256
        // A 4000x3000 source gives scale 0.064 and a 256x192 sample; smaller images are used as
        // they are.
        val scale = min(1f, maxSide.toFloat() / maxOf(source.width, source.height))
        val sample = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                source,
                (source.width * scale).roundToInt().coerceAtLeast(1),
                (source.height * scale).roundToInt().coerceAtLeast(1),
                true,
            )
        } else {
            source
        }
        try {
            val pixels = IntArray(sample.width * sample.height)
            sample.getPixels(pixels, 0, sample.width, 0, 0, sample.width, sample.height)

            var neutralRed = 0.0
            var neutralGreen = 0.0
            var neutralBlue = 0.0
            var neutralCount = 0
            val linear = ArrayList<DoubleArray>(pixels.size)

            for (value in pixels) {
                val alpha = value ushr 24
                // Pixels with alpha below 250 count toward neither white balance nor exposure.
                if (alpha < 250) continue
                val r = (value shr 16 and 0xff) / 255.0
                val g = (value shr 8 and 0xff) / 255.0
                val b = (value and 0xff) / 255.0
                val maximum = max(r, max(g, b))
                val minimum = min(r, min(g, b))
                val rl = toLinear(r)
                val gl = toLinear(g)
                val bl = toLinear(b)
                linear += doubleArrayOf(rl, gl, bl)
                // Skin pixels still count toward exposure but never toward the gray average.
                if (SkinTone.isSkin(r, g, b)) continue
                // Gray means not too dark or bright and a spread under 25% of the maximum; maximum
                // exceeds 0.08 here, so the division is safe.
                if (
                    minimum > 0.08 &&
                    maximum < 0.92 &&
                    (maximum - minimum) / maximum < 0.25
                ) {
                    neutralRed += rl
                    neutralGreen += gl
                    neutralBlue += bl
                    neutralCount++
                }
            }

            if (linear.isEmpty()) return EditParams()

            var temperature = 0f
            var tint = 0f
            // At least 32 gray pixels, or 1% of opaque ones, are needed, e.g. 491 of 49152;
            // otherwise temperature and tint stay 0.
            if (neutralCount >= maxOf(32, linear.size / 100)) {
                val targetR = ln(neutralRed / neutralGreen)
                val targetB = ln(neutralBlue / neutralGreen)
                var best = Double.MAX_VALUE
                // Steps divided by 50 cover -0.6 to 0.6 in 0.02 increments.
                for (temperatureStep in -30..30) {
                    for (tintStep in -30..30) {
                        val candidateTemp = temperatureStep / 50f
                        val candidateTint = tintStep / 50f
                        val gains = gains(candidateTemp, candidateTint)
                        // Error is zero when the gain ratio exactly inverts the gray average
                        // ratio; strict comparison keeps the first best candidate.
                        val errorR = targetR + ln(gains[0] / gains[1])
                        val errorB = targetB + ln(gains[2] / gains[1])
                        val error = errorR * errorR + errorB * errorB
                        if (error < best) {
                            best = error
                            temperature = candidateTemp
                            tint = candidateTint
                        }
                    }
                }
            }

            // 曝光按白平衡增益后的亮度分位估算。
            val balance = gains(temperature, tint)
            val luminance = DoubleArray(linear.size)
            val peak = DoubleArray(linear.size)
            for (index in linear.indices) {
                val pixel = linear[index]
                val r = pixel[0] * balance[0]
                val g = pixel[1] * balance[1]
                val b = pixel[2] * balance[2]
                luminance[index] = 0.2126 * r + 0.7152 * g + 0.0722 * b
                peak[index] = maxOf(r, g, b)
            }
            luminance.sort()
            peak.sort()
            val median = luminance[luminance.size / 2]
            // With 1000 values, 999 * 0.98 = 979.02 rounds to index 979, the 98th percentile peak.
            val bright = peak[((peak.lastIndex) * 0.98).roundToInt()]
            // Near-black images get no boost; toLinear(0.46) is about 0.179, so a median of 0.045
            // gives log2(3.98), about 1.99, later clamped to 1.5.
            var exposure = if (median < 4e-4) 0.0 else log2(toLinear(0.46) / median)
            if (exposure > 0.0 && bright > 4e-4) {
                // Only brightening is capped, e.g. a peak of 0.5 limits exposure to log2(1.96),
                // about 0.97.
                exposure = min(exposure, max(0.0, log2(0.98 / bright)))
            }
            if (abs(exposure) < 0.05) exposure = 0.0

            return EditParams(
                exposure = exposure.toFloat().coerceIn(-1.5f, 1.5f),
                temperature = temperature,
                tint = tint,
            )
        } finally {
            // Only the scaled copy made here is recycled, never the caller's bitmap.
            if (sample !== source) sample.recycle()
        }
    }

    /**
     * Temperature 0.5 and tint 0 give gains 1.16, 1.01 and 0.84; tint raises red and blue by 10%
     * and lowers green by 16% per unit.
     */
    private fun gains(temperature: Float, tint: Float): DoubleArray {
        val warm = 0.32 * temperature
        val magenta = tint * 0.10
        return doubleArrayOf((1.0 + warm) * (1.0 + magenta), (1.0 + temperature * 0.02) * (1.0 - tint * 0.16), (1.0 - warm) * (1.0 + magenta))
    }

    /**
     * sRGB decoding with its linear segment below 0.04045.
     */
    private fun toLinear(value: Double): Double =
        if (value <= 0.04045) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
}
