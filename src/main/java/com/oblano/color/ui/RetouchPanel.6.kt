/*
 * Draws the retouch guides over the edited image, taking all geometry from the model's retouch
 * params in normalized image coordinates and mapping it to screen space with viewport.toScreen.
 * When retouchSubTab is 0 it draws one outlined ellipse per face, plus dots for the landmarks that
 * face has. When it is 1 it draws a shoulder line, a waist line and an outline of the legs box.
 * Any other sub-tab value draws nothing.
 */
package com.oblano.color.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import com.oblano.color.engine.ImageViewport
import com.oblano.color.model.FaceRegion
import com.oblano.color.model.MaskPoint
import com.oblano.color.vm.EditorViewModel
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun RetouchOverlay(
    model: EditorViewModel,
    tools: MaskTools,
    viewport: ImageViewport,
) {
    val accent = Palette.accent
    val lilac = Palette.lilac
    val textTertiary = Palette.textTertiary
    val textSecondary = Palette.textSecondary

    // Maps a point from the face's rotated, unit-sized frame to screen coordinates.
    fun FaceRegion.screen(cosA: Float, sinA: Float, aspect: Float, x: Float, y: Float): Offset {
        // The unit offsets x and y are scaled by the region's width and height and rotated by
        // angle. The aspect factor keeps the rotation round in pixels even though u and v are
        // fractions of different pixel sizes. With angle 0 and x = 0.5, u = centerX + width/2 and
        // v = centerY. With angle 90° the same point lands at v = centerY + width/2 * aspect.
        val u = centerX + width * cosA * x - height * sinA * y / aspect
        val v = centerY + width * sinA * x * aspect + height * cosA * y
        val p = viewport.toScreen(MaskPoint(u, v))
        return Offset(p.x, p.y)
    }

    Canvas(Modifier.fillMaxSize()) {
        // Anything that falls outside the image rectangle, such as a large ellipse or the legs
        // box, is cut off at the image edges.
        clipRect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height) {
            if (tools.retouchSubTab == 0) {
                model.params.retouch.faces.forEachIndexed { index, face ->
                    val r = face.region
                    // This is the image width over its height, as a float: a 4000×3000 image gives
                    // 1.333.
                    val aspect = viewport.imageWidth.toFloat() / viewport.imageHeight
                    val cosA = cos(r.angle)
                    val sinA = sin(r.angle)
                    // A selected face that is disabled is drawn in the same tertiary colour as
                    // unselected faces.
                    val isSelected = index == model.selectedFaceIndex && face.enabled
                    val ok = if (isSelected) accent else textTertiary
                    val path = Path().apply {
                        // The loop runs from 0 to steps inclusive, so the last point repeats the
                        // first and closes the ellipse. Radius 0.5 in the unit frame makes the
                        // ellipse span the region's full width and height.
                        val steps = 64
                        for (i in 0..steps) {
                            val t = 2.0 * PI * i / steps
                            val p = r.screen(cosA, sinA, aspect, (cos(t) * 0.5).toFloat(), (sin(t) * 0.5).toFloat())
                            if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
                        }
                    }
                    drawPath(path, ok, style = Stroke(width = 2.dp.toPx()))

                    fun dot(bit: Int, u: Float, v: Float) {
                        // Landmark positions use the same rotated unit frame as the ellipse. A dot
                        // is drawn only when hasLandmark reports its bit.
                        if (r.hasLandmark(bit)) drawCircle(ok, 3.dp.toPx(), r.screen(cosA, sinA, aspect, u, v))
                    }
                    // Landmark bits: 1 left eye, 2 right eye, 4 nose, 8 mouth.
                    dot(1, r.leftEyeX, r.leftEyeY)
                    dot(2, r.rightEyeX, r.rightEyeY)
                    dot(4, r.noseX, r.noseY)
                    dot(8, r.mouthX, r.mouthY)
                }
            } else if (tools.retouchSubTab == 1) {
                val body = model.params.retouch.body
                // The waist uses 78% of the half-width. With bodyWidth 0.4 and centerX 0.5, the
                // shoulders sit at 0.3–0.7 and the waist at 0.344–0.656. Only the x values are
                // clamped to 0..1; the y values are not.
                val halfWidth = body.bodyWidth * 0.5f
                val shoulderLeft = viewport.toScreen(MaskPoint((body.centerX - halfWidth).coerceIn(0f, 1f), body.shoulderY)).let { Offset(it.x, it.y) }
                val shoulderRight = viewport.toScreen(MaskPoint((body.centerX + halfWidth).coerceIn(0f, 1f), body.shoulderY)).let { Offset(it.x, it.y) }
                val waistLeft = viewport.toScreen(MaskPoint((body.centerX - halfWidth * 0.78f).coerceIn(0f, 1f), body.waistY)).let { Offset(it.x, it.y) }
                val waistRight = viewport.toScreen(MaskPoint((body.centerX + halfWidth * 0.78f).coerceIn(0f, 1f), body.waistY)).let { Offset(it.x, it.y) }
                drawLine(lilac.copy(alpha = 0.85f), shoulderLeft, shoulderRight, strokeWidth = 1.8f.dp.toPx(), cap = StrokeCap.Round)
                drawLine(accent.copy(alpha = 0.85f), waistLeft, waistRight, strokeWidth = 1.8f.dp.toPx(), cap = StrokeCap.Round)
                val dotRadius = 4f.dp.toPx()
                drawCircle(lilac, dotRadius, shoulderLeft)
                drawCircle(lilac, dotRadius, shoulderRight)
                drawCircle(accent, dotRadius, waistLeft)
                drawCircle(accent, dotRadius, waistRight)
                val legs = model.params.retouch.legs
                val corners = listOf(
                    MaskPoint(legs.left, legs.top),
                    MaskPoint(legs.right, legs.top),
                    MaskPoint(legs.right, legs.bottom),
                    MaskPoint(legs.left, legs.bottom),
                )
                val boxPath = Path()
                // The corners go top-left, top-right, bottom-right, bottom-left, tracing the
                // rectangle without crossing. close() then adds the last edge back to the start.
                corners.forEachIndexed { i, point ->
                    val p = viewport.toScreen(point)
                    if (i == 0) boxPath.moveTo(p.x, p.y) else boxPath.lineTo(p.x, p.y)
                }
                boxPath.close()
                drawPath(boxPath, textSecondary.copy(alpha = 0.65f), style = Stroke(width = 1.dp.toPx()))
            }
        }
    }
}
