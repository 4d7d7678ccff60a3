/*
 * Maps points through a retouch warp in normalized coordinates, with aspect scaling horizontal
 * distances. toSource displaces a point through leg stretch, body reshaping and liquify strokes in
 * that order, each stage starting from the point left by the one before. It then adds face-patch
 * offsets, all evaluated at that moved point. toOutput searches for the point that toSource sends
 * to a given one, by damped Newton steps. spot and smooth supply the smoothstep falloffs that fade
 * each stage to zero at its edges.
 */
package com.oblano.color.engine

import com.oblano.color.model.FaceRegion
import com.oblano.color.model.MaskPoint
import com.oblano.color.model.Retouch
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sign
import kotlin.math.sin

object RetouchMapping {
    fun toSource(point: MaskPoint, retouch: Retouch, aspect: Float): MaskPoint {
        val legs = retouch.legs
        val height = legs.bottom - legs.top
        val width = legs.right - legs.left
        val legX = (point.x - legs.left) / width
        val vertical = ((point.y - legs.top) / height).coerceIn(0f, 1f)
        // Weight ramps up over the first 15% of the legs box width and down over the last 15%, and
        // is 0 outside the box.
        val horizontal = smooth(0f, 0.15f, legX) * (1f - smooth(0.85f, 1f, legX))
        // 16·v²·(1−v)² is 0 at the box top and bottom and 1 at v = 0.5, so with amount 1 and full
        // horizontal weight a point halfway down has y reduced by a quarter of the box height.
        var y = point.y - height * legs.amount * 0.25f * horizontal * 16f * vertical * vertical * (1f - vertical) * (1f - vertical)
        var x = point.x
        val body = retouch.body
        if (!body.isNeutral) {
            val dx = x - body.centerX
            val halfWidth = (body.bodyWidth * 0.5f).coerceAtLeast(0.08f)
            val normalizedX = dx / halfWidth
            if (body.waistSlim > 0.0001f) {
                val waistVertical = 1f - smooth(0f, 1f, abs((y - body.waistY) / 0.18f))
                val waistHorizontal = smooth(0.12f, 0.65f, abs(normalizedX)) * (1f - smooth(0.95f, 1.45f, abs(normalizedX)))
                // Pushes x away from centerX by at most waistSlim·halfWidth·0.24, reached on
                // waistY where |normalizedX| is 0.65–0.95; the band ends 0.18 from waistY.
                x += sign(dx) * body.waistSlim * halfWidth * 0.24f * (waistVertical * waistVertical) * waistHorizontal
            }
            if (body.shoulderAngle > 0.0001f || body.neckLength > 0.0001f) {
                val shoulderVertical = 1f - smooth(0f, 1f, abs((y - body.shoulderY) / 0.14f))
                val shoulderHorizontal = smooth(0.22f, 0.55f, abs(normalizedX)) * (1f - smooth(0.75f, 1.15f, abs(normalizedX)))
                val atlas = smooth(0.65f, 0.98f, abs(normalizedX)) * (1f - smooth(1.05f, 1.4f, abs(normalizedX)))
                y -= body.shoulderAngle * 0.024f * shoulderVertical * (shoulderHorizontal - atlas * 0.65f)
                // Reads y after the shoulder shift, so reordering these steps changes the result;
                // the band covers the 0.14 on the smaller-y side of shoulderY.
                val necklineVertical = ((body.shoulderY - y) / 0.14f).coerceIn(0f, 1f)
                val necklineHorizontal = 1f - smooth(0f, 1f, abs(normalizedX) / 0.55f)
                y += body.neckLength * 0.025f * (necklineHorizontal * smooth(0f, 0.25f, necklineVertical) * (1f - smooth(0.75f, 1f, necklineVertical)))
            }
            if (body.limbSlim > 0.0001f) {
                val upper = 1f - smooth(0f, 1f, abs(y - (body.shoulderY + 0.10f)) / 0.14f)
                val lower = 1f - smooth(0f, 1f, abs(y - (body.waistY + 0.18f)) / 0.16f)
                val horizontal = smooth(0.55f, 0.95f, abs(normalizedX)) * (1f - smooth(1.05f, 1.45f, abs(normalizedX)))
                x += sign(dx) * body.limbSlim * halfWidth * 0.14f * maxOf(upper, lower) * horizontal
            }
            if (body.headScale > 0.0001f) {
                val headY = (body.shoulderY - 0.14f).coerceAtLeast(0.08f)
                val distance = hypot(((x - body.centerX) * aspect).toDouble(), (y - headY).toDouble()).toFloat()
                val radius = (halfWidth * 0.62f * aspect.coerceAtLeast(0.6f))
                val head = 1f - smooth(0.15f, 1.15f, distance / radius)
                // Radial scale about (centerX, headY) of up to headScale·0.16, full within 0.15
                // radius and gone past 1.15 radius; it uses x already moved by the waist and limb
                // steps.
                x += (x - body.centerX) * body.headScale * 0.16f * (head * head)
                y += (y - headY) * body.headScale * 0.16f * (head * head)
            }
        }
        // Strokes apply in list order, each seeing the point moved by the earlier ones.
        for (stroke in retouch.liquifyStrokes) {
            val sx = (x - stroke.fromX) * aspect
            val sy = y - stroke.fromY
            val radius = stroke.radius.coerceAtLeast(0.02f)
            val distance = hypot(sx.toDouble(), sy.toDouble()).toFloat() / radius
            if (distance < 1f) {
                // Example: at the stroke start influence is 1, moving the point back by 0.85 of
                // the drag; at half the radius it is 0.75² = 0.5625.
                val influence = (1f - distance * distance).let { it * it }
                x -= (stroke.toX - stroke.fromX) * influence * 0.85f
                y -= (stroke.toY - stroke.fromY) * influence * 0.85f
            }
        }
        // Horizontal shift from body and liquify; face offsets, evaluated at the point those stages
        // moved, add to it, while the warped y gets totalY only at the end.
        var totalX = x - point.x
        var totalY = 0f
        // Every patch reads the same x and y, so overlapping faces add their offsets instead of
        // composing.
        for (facePatch in retouch.faces) {
            if (!facePatch.enabled || facePatch.settings.isNeutral) continue
            val region = facePatch.region
            val settings = facePatch.settings
            val cosine = cos(region.angle.toDouble()).toFloat()
            val sine = sin(region.angle.toDouble()).toFloat()
            val dxRaw = (x - region.centerX) * aspect
            val dyRaw = y - region.centerY
            // Rotated into the face frame: u and v are offsets in face widths and heights, 0 at
            // the centre.
            val u = (dxRaw * cosine + dyRaw * sine) / (region.width * aspect)
            val v = (-dxRaw * sine + dyRaw * cosine) / region.height
            // Envelope is 1 while hypot(2u, 2v) ≤ 0.25 and 0 from 1 on, i.e. at half a width or
            // height from the centre.
            val envelope = 1f - smooth(0.25f, 1f, hypot((u * 2f).toDouble(), (v * 2f).toDouble()).toFloat())
            var localX = 0f
            var localY = 0f
            fun eye(index: Int, eyeX: Float, eyeY: Float, size: Float) {
                if (!region.hasLandmark(index)) return
                // Positive grow pulls the point toward the eye centre; the summed setting is
                // clamped to ±1 first, and sign(eyeX) below makes the two eyes shift in opposite
                // directions.
                val grow = (settings.eyes + region.outlineWeight * size).coerceIn(-1f, 1f) * 0.32f
                val influence = grow * spot(u, v, eyeX, eyeY, 0.19f, 0.13f)
                localX -= (u - eyeX) * influence
                localY -= (v - eyeY) * influence
                localX -= sign(eyeX) * settings.eyeSpacing * 0.045f * spot(u, v, eyeX, eyeY, 0.22f, 0.16f)
            }
            eye(FaceRegion.LEFT_EYE, region.leftEyeX, region.leftEyeY, settings.leftEyeSize)
            eye(FaceRegion.RIGHT_EYE, region.rightEyeX, region.rightEyeY, settings.rightEyeSize)
            // Slim scales u about the centre line, fading in from v = −0.25 to full at v = 0.15.
            localX += settings.slim * region.outlineWeight * u * 0.25f * smooth(-0.25f, 0.15f, v)
            val chin = smooth(0f, 0.30f, v) * (settings.jaw * region.outlineWeight)
            localX += u * 0.24f * chin
            localY += maxOf(0f, v) * 0.18f * chin
            val nose = if (region.hasLandmark(FaceRegion.NOSE)) {
                settings.nose * 0.32f * spot(u, v, region.noseX, region.noseY, 0.19f, 0.22f)
            } else 0f
            localX += (u - region.noseX) * nose
            localY += (v - region.noseY) * nose
            if (region.hasLandmark(FaceRegion.NOSE)) {
                localX += (u - region.noseX) * settings.noseWidth * 0.16f * spot(u, v, region.noseX, region.noseY, 0.20f, 0.25f)
                localY += settings.noseTip * region.outlineWeight * 0.025f * spot(u, v, region.noseX, region.noseY, 0.13f, 0.12f)
                if (region.hasLandmark(FaceRegion.LEFT_EYE) && region.hasLandmark(FaceRegion.RIGHT_EYE)) {
                    val eyeLineY = (region.leftEyeY + region.rightEyeY) * 0.5f
                    val bridgeY = (region.noseY + eyeLineY) * 0.5f
                    localX += (u - region.noseX) * settings.noseBridge * region.outlineWeight * 0.16f *
                        spot(u, v, region.noseX, bridgeY, 0.12f, 0.16f)
                }
            }
            if (region.hasLandmark(FaceRegion.MOUTH)) {
                localX += (u - region.mouthX) * settings.mouthWidth * 0.16f *
                    spot(u, v, region.mouthX, region.mouthY, 0.24f, 0.14f)
            }
            if (settings.cranialTop > 0.0001f) {
                localY += settings.cranialTop * 0.1f * spot(u, v, 0f, -0.45f, 0.45f, 0.25f)
            }
            localX *= region.width * envelope * aspect
            localY *= envelope * region.height

            // Rotates back by +angle; dividing by aspect returns x to normalized units.
            totalX += (cosine * localX - sine * localY) / aspect
            totalY += sine * localX + cosine * localY
        }
        return MaskPoint(point.x + totalX, y + totalY)
    }

    /**
     * Newton search for the point toSource maps to point, starting at point and always running 20
     * iterations, five toSource calls each.
     */
    fun toOutput(point: MaskPoint, retouch: Retouch, aspect: Float): MaskPoint {
        var output = point
        val delta = 0.0001f
        repeat(20) {
            val mapped = toSource(output, retouch, aspect)
            val residualX = point.x - mapped.x
            val residualY = point.y - mapped.y
            // Forward differences: xX and xY are the source x and y changes per unit output x; yX
            // and yY are the same for output y.
            val xX = (toSource(output.copy(x = output.x + delta), retouch, aspect).x - mapped.x) / delta
            val xY = (toSource(output.copy(x = output.x + delta), retouch, aspect).y - mapped.y) / delta
            val yX = (toSource(output.copy(y = output.y + delta), retouch, aspect).x - mapped.x) / delta
            val yY = (toSource(output.copy(y = output.y + delta), retouch, aspect).y - mapped.y) / delta
            val determinant = xX * yY - yX * xY
            // Inverse-Jacobian step; if |determinant| ≤ 0.05 the raw residual is used, as if the
            // map were the identity.
            val stepX = if (abs(determinant) > 0.05f) (yY * residualX - yX * residualY) / determinant else residualX
            val stepY = if (abs(determinant) > 0.05f) (-xY * residualX + xX * residualY) / determinant else residualY
            // Clamped to ±0.05 and damped by 0.8, one iteration moves at most 0.04 per axis, 0.8
            // over the whole search.
            output = MaskPoint(
                output.x + stepX.coerceIn(-0.05f, 0.05f) * 0.8f,
                output.y + stepY.coerceIn(-0.05f, 0.05f) * 0.8f,
            )
        }
        return output
    }

    private fun spot(x: Float, y: Float, centerX: Float, centerY: Float, radiusX: Float, radiusY: Float): Float {
        val distance = hypot(((x - centerX) / radiusX).toDouble(), ((y - centerY) / radiusY).toDouble()).toFloat()
        // 1 at the centre and 0 at and beyond the radii; at half the radii it is (1 − 0.5)² =
        // 0.25.
        return (1f - smooth(0f, 1f, distance)).let { it * it }
    }

    private fun smooth(edge0: Float, edge1: Float, x: Float): Float {
        // Smoothstep clamped to 0–1: smooth(0, 0.15, 0.075) = 0.5.
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }
}
