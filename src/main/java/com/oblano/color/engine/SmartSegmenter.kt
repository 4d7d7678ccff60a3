/*
 * Turns a bitmap into an editable LocalMask for one of three targets. Subject and background masks
 * share brush strokes. These strokes are placed around faces, either passed in or found by
 * FaceLocator, or around a skin-weighted centre estimate when there are none. Background is the
 * same shape inverted, with its own adjustments. Sky masks pair a fixed vertical linear gradient
 * with a colour or luminance range taken from the average colour of the image's top band.
 */
package com.oblano.color.engine

import android.graphics.Bitmap
import android.graphics.Color
import com.oblano.color.model.FaceRegion
import com.oblano.color.model.LocalMask
import com.oblano.color.model.MaskKind
import com.oblano.color.model.MaskPoint
import com.oblano.color.model.MaskRange
import com.oblano.color.model.MaskRangeType
import com.oblano.color.model.MaskShape
import com.oblano.color.model.MaskStroke
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/** 将检测到的面部先验或画面估计转换为可编辑的普通 LocalMask。 */
object SmartSegmenter {
    /**
     * Each label matches the name of the mask built for that target.
     */
    enum class Target(val label: String) {
        SUBJECT("✦ 智能人像"),
        BACKGROUND("✦ 智能背景"),
        SKY("✦ 智能天空"),
    }

    fun buildSmartMask(bitmap: Bitmap, target: Target, knownFaces: List<FaceRegion>): LocalMask {
        val aspect = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
        return when (target) {
            Target.SUBJECT -> buildSubjectMask(bitmap, aspect, knownFaces, invert = false)
            Target.BACKGROUND -> buildSubjectMask(bitmap, aspect, knownFaces, invert = true)
            Target.SKY -> buildSkyMask(bitmap, aspect)
        }
    }

    private fun buildSubjectMask(
        bitmap: Bitmap,
        aspect: Float,
        knownFaces: List<FaceRegion>,
        invert: Boolean,
    ): LocalMask {
        // Faces passed in win; otherwise FaceLocator runs, and anything it throws becomes an empty
        // list, which leads to the salient-centre fallback below.
        val faces = knownFaces.ifEmpty { runCatching { FaceLocator.locate(bitmap) }.getOrDefault(emptyList()) }
        val strokes = mutableListOf<MaskStroke>()
        if (faces.isNotEmpty()) {
            // Per face: a head capsule, a three-point chin arc and a column down to the neck.
            // Example, centre (0.5, 0.4), size 0.2 × 0.25: the head runs from y 0.345 to 0.4625
            // with radius 0.145. The chin sits at y 0.6125, spans x 0.33–0.67 with its middle at
            // 0.5825, radius 0.11. The column runs from 0.6125 to 0.925, radius 0.156.
            faces.forEach { face ->
                val centerX = face.centerX.coerceIn(0.08f, 0.92f)
                val centerY = face.centerY.coerceIn(0.08f, 0.88f)
                val width = face.width.coerceIn(0.12f, 0.65f)
                val height = face.height.coerceIn(0.14f, 0.70f)
                strokes += MaskStroke(
                    points = listOf(
                        MaskPoint(centerX, (centerY - height * 0.22f).coerceIn(0.02f, 0.98f)),
                        MaskPoint(centerX, (height * 0.25f + centerY).coerceIn(0.02f, 0.98f)),
                    ),
                    radius = (max(width, height) * 0.58f).coerceIn(0.06f, 0.36f),
                    erase = false,
                )
                val chinY = (height * 0.85f + centerY).coerceIn(0.15f, 0.96f)
                val chinHalf = (width * 0.85f).coerceIn(0.10f, 0.42f)
                strokes += MaskStroke(
                    points = listOf(
                        MaskPoint((centerX - chinHalf).coerceIn(0.04f, 0.96f), chinY),
                        MaskPoint(centerX, (chinY - height * 0.12f).coerceIn(0.04f, 0.96f)),
                        MaskPoint((chinHalf + centerX).coerceIn(0.04f, 0.96f), chinY),
                    ),
                    radius = (width * 0.55f).coerceIn(0.07f, 0.35f),
                    erase = false,
                )
                // neckY is floored at chinY, so the column never runs toward smaller y from the
                // chin.
                val neckY = (centerY + height * 2.1f).coerceIn(chinY, 0.98f)
                strokes += MaskStroke(
                    points = listOf(
                        MaskPoint(centerX, chinY),
                        MaskPoint(centerX, (chinY + neckY) * 0.5f),
                        MaskPoint(centerX, neckY),
                    ),
                    radius = (width * 0.78f).coerceIn(0.08f, 0.38f),
                    erase = false,
                )
            }
        } else {
            // Fallback: one vertical stroke from 0.14 above to 0.22 below the estimated centre,
            // radius 0.22.
            val focal = estimateSalientSubjectCenter(bitmap)
            strokes += MaskStroke(
                points = listOf(
                    MaskPoint(focal.x, (focal.y - 0.14f).coerceIn(0.08f, 0.92f)),
                    MaskPoint(focal.x, focal.y),
                    MaskPoint(focal.x, (focal.y + 0.22f).coerceIn(0.12f, 0.96f)),
                ),
                radius = 0.22f,
                erase = false,
            )
        }
        val shape = MaskShape(
            kind = MaskKind.Brush,
            aspect = aspect,
            strokes = strokes,
            feather = 0.72f,
        )
        // Both branches return the same shape; background flips inverted and uses exposure −0.25
        // and saturation −0.12 in place of exposure +0.18 and temperature +0.04.
        return if (!invert) {
            LocalMask(
                shape = shape,
                enabled = true,
                inverted = false,
                exposure = 0.18f,
                temperature = 0.04f,
                name = "✦ 智能人像",
            )
        } else {
            LocalMask(
                shape = shape,
                enabled = true,
                inverted = true,
                exposure = -0.25f,
                saturation = -0.12f,
                name = "✦ 智能背景",
            )
        }
    }

    private fun buildSkyMask(bitmap: Bitmap, aspect: Float): LocalMask {
        val width = bitmap.width.coerceAtLeast(1)
        val height = bitmap.height.coerceAtLeast(1)
        val bandHeight = (height * 0.38f).roundToInt().coerceAtLeast(1)
        var red = 0L
        var green = 0L
        var blue = 0L
        var samples = 0
        // About 24 columns by 12 rows: a 1200 × 800 bitmap has a 304-row band and steps of 50 and
        // 25, giving 24 × 13 samples.
        val stepX = max(1, width / 24)
        val stepY = max(1, bandHeight / 12)
        for (y in 0 until bandHeight step stepY) {
            for (x in 0 until width step stepX) {
                val color = bitmap.getPixel(x, y)
                red += Color.red(color)
                green += Color.green(color)
                blue += Color.blue(color)
                samples += 1
            }
        }
        val hsv = FloatArray(3)
        if (samples > 0) Color.RGBToHSV(
            (red / samples).toInt(),
            (green / samples).toInt(),
            (blue / samples).toInt(),
            hsv,
        )
        val saturation = hsv[1]
        val value = hsv[2]
        // Saturated averages select by hue, others by brightness. Example: hue 210° at saturation
        // 0.4 gives hue 0.583 and floor 0.14; a grey average with value 0.8 gives luminance 0.55
        // to 1.
        val range = if (saturation >= 0.14f) {
            MaskRange(
                MaskRangeType.Color,
                feather = 0.16f,
                hue = (hsv[0] / 360f).coerceIn(0f, 1f),
                hueTolerance = 0.16f,
                saturationFloor = (saturation * 0.35f).coerceIn(0.05f, 0.45f),
            )
        } else {
            MaskRange(
                MaskRangeType.Luminance,
                low = (value - 0.25f).coerceIn(0.25f, 0.72f),
                high = 1f,
                feather = 0.16f,
            )
        }
        // The gradient runs straight up the frame from y 0.56 to y 0.12 with x fixed at 0.5.
        return LocalMask(
            shape = MaskShape(
                kind = MaskKind.Linear,
                aspect = aspect,
                start = MaskPoint(0.5f, 0.56f),
                end = MaskPoint(0.5f, 0.12f),
                feather = 0.68f,
            ),
            enabled = true,
            inverted = false,
            exposure = -0.22f,
            temperature = -0.10f,
            saturation = 0.16f,
            range = range,
            name = "✦ 智能天空",
        )
    }

    private fun estimateSalientSubjectCenter(bitmap: Bitmap): MaskPoint {
        val width = bitmap.width.coerceAtLeast(1)
        val height = bitmap.height.coerceAtLeast(1)
        var weightedX = 0f
        var weightedY = 0f
        var weightTotal = 0f
        val stepX = max(1, width / 28)
        val stepY = max(1, height / 28)
        // Samples an inner grid of about 28 steps per axis, skipping border rows and columns; a
        // bitmap too small for any inner sample gets the default centre.
        for (y in stepY until height - stepY step stepY) {
            val ny = y.toFloat() / height
            for (x in stepX until width - stepX step stepX) {
                val nx = x.toFloat() / width
                val pixel = bitmap.getPixel(x, y)
                val red = Color.red(pixel) / 255f
                val green = Color.green(pixel) / 255f
                val blue = Color.blue(pixel) / 255f
                val skinLike = max(0f, red - blue)
                val centerPrior = (1f - hypot((nx - 0.5f).toDouble(), (ny - 0.45f).toDouble()).toFloat())
                    .coerceAtLeast(0.1f)
                // The 0.1 base keeps every sample counted, so weightTotal is positive whenever one
                // is taken. Example: red 0.8 and blue 0.3 at (0.5, 0.45) weigh 0.5 × 1 × 3 + 0.1 =
                // 1.6, sixteen times a grey pixel's 0.1.
                val weight = skinLike * centerPrior * 3f + 0.1f
                weightedX += nx * weight
                weightedY += ny * weight
                weightTotal += weight
            }
        }
        // The weighted centre is clamped to x 0.25–0.75 and y 0.25–0.70, keeping the fallback
        // stroke away from the frame edges.
        return if (weightTotal > 0f) {
            MaskPoint(
                (weightedX / weightTotal).coerceIn(0.25f, 0.75f),
                (weightedY / weightTotal).coerceIn(0.25f, 0.70f),
            )
        } else MaskPoint(0.5f, 0.45f)
    }
}
