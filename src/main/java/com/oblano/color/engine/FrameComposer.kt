/*
 * Wraps a bitmap in one of several decorative borders drawn directly with Canvas, returning a new,
 * larger ARGB_8888 bitmap. Each renderer sizes its margins from the shorter side of the source,
 * with pixel floors so small images still get a visible border. It draws a solid background,
 * copies the source in at the margin offset, then adds strokes, shapes or text on top. The
 * Polaroid-style and gallery styles also stamp the render-time date and the exposure value from
 * the edit parameters.
 */
package com.oblano.color.engine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.oblano.color.model.EditParams
import com.oblano.color.model.FrameStyle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Decoradores de marco primitivos, compuestos en el Canvas nativo de Android
 * (cero dependencias externas, cero imágenes de marco empaquetadas). Cada
 * estilo produce un bitmap más grande que la imagen original —el marco
 * ENVUELVE, no recorta— y opcionalmente estampa los metadatos de la sesión.
 */
object FrameComposer {

    /** Aplica [EditParams.frameStyle] a [source]; devuelve [source] si es NONE. */
    fun applyIfNeeded(source: Bitmap, params: EditParams): Bitmap = when (params.frameStyle) {
        // NONE hands back the same bitmap object, while every other style allocates a new one.
        FrameStyle.NONE -> source
        FrameStyle.POLAROID -> renderPolaroid(source, params)
        FrameStyle.KODAK_FILM -> renderKodakFilm(source)
        FrameStyle.GALLERY_MATTE -> renderGalleryMatte(source, params)
        FrameStyle.HASSELBLAD -> renderHasselblad(source)
    }

    // ── Instantánea: borde inferior amplio con tipografía ──────────────────
    private fun renderPolaroid(src: Bitmap, params: EditParams): Bitmap {
        // For a 1000x800 source the shorter side is 800, so side = 52 and bottom = 176, giving an
        // output of 1104x1028.
        val side = (min(src.width, src.height) * 0.065f).roundToInt().coerceAtLeast(16)
        val top = side
        val bottom = (min(src.width, src.height) * 0.22f).roundToInt().coerceAtLeast(52)
        val out = Bitmap.createBitmap(src.width + side * 2, src.height + top + bottom, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.rgb(250, 248, 243))
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(225, 222, 214); style = Paint.Style.STROKE
            strokeWidth = max(1f, min(src.width, src.height) * 0.003f)
        }
        // The source goes down first so the border stroke, centred on the image edge, partly
        // overlaps its outer pixels.
        canvas.drawBitmap(src, side.toFloat(), top.toFloat(), null)
        canvas.drawRect(side.toFloat(), top.toFloat(), (side + src.width).toFloat(), (top + src.height).toFloat(), border)

        // This is the date of rendering, not of capture.
        val date = SimpleDateFormat("yyyy.MM.dd", Locale.US).format(Date())
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(42, 40, 38)
            textSize = (bottom * 0.22f).coerceAtLeast(14f)
            typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC)
        }
        val meta = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(138, 134, 126)
            textSize = (bottom * 0.14f).coerceAtLeast(10f)
            typeface = Typeface.MONOSPACE
            textAlign = Paint.Align.RIGHT
        }
        // With the 1000x800 example the baseline is 52 + 800 + 176 * 0.58 ≈ 954, a little below
        // the middle of the bottom strip.
        val baseline = top + src.height + bottom * 0.58f
        canvas.drawText("OblaNo Darkroom", side * 1.15f, baseline, title)
        // "%+" always prints a sign and Locale.US keeps a dot decimal separator, so an exposure of
        // 0.5 reads "+0.5 EV".
        val stamped = "%+.1f EV · %s".format(Locale.US, params.exposure, date)
        canvas.drawText(stamped, out.width - side * 1.15f, baseline, meta)
        return out
    }

    // ── Tira de película: perforaciones claras arriba y abajo ──────────────
    private fun renderKodakFilm(src: Bitmap): Bitmap {
        // For a 1000x800 source band = 76 and margin = 28, so the output is 1056x952 with the
        // image starting at y = 76.
        val band = (min(src.width, src.height) * 0.095f).roundToInt().coerceAtLeast(24)
        val margin = (min(src.width, src.height) * 0.035f).roundToInt().coerceAtLeast(10)
        val out = Bitmap.createBitmap(src.width + margin * 2, src.height + band * 2, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.rgb(12, 12, 14))
        canvas.drawBitmap(src, margin.toFloat(), band.toFloat(), null)

        val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(238, 236, 230); style = Paint.Style.FILL }
        val holeWidth = (band * 0.34f).coerceAtLeast(6f)
        val holeHeight = (band * 0.44f).coerceAtLeast(8f)
        // Hole sizes follow the band: band 76 gives holes of about 25.8x33.4 px spaced about 54.3
        // px apart.
        val pitch = (holeWidth * 2.1f).coerceAtLeast(14f)
        var x = margin + holeWidth * 0.6f
        val radius = holeWidth * 0.22f
        // Holes are added from the left until the next one would reach the right margin, so the
        // last gap on the right is usually wider than the rest.
        while (x + holeWidth < out.width - margin) {
            val gap = band - holeHeight
            val topY = gap * 0.38f
            // The 38 % and 62 % splits of the spare band height place the two rows of holes nearer
            // the outer edges than the image.
            val bottomY = out.height - band + gap * 0.62f
            canvas.drawRoundRect(RectF(x, topY, x + holeWidth, topY + holeHeight), radius, radius, hole)
            canvas.drawRoundRect(RectF(x, bottomY, x + holeWidth, bottomY + holeHeight), radius, radius, hole)
            x += pitch
        }
        val code = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(235, 158, 42)
            textSize = (band * 0.22f).coerceAtLeast(9f)
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
        // At band 76 the text is about 16.7 px tall with its baseline at 68.4, so it fits between
        // the top holes, which end near 49.6, and the image.
        canvas.drawText("OBLANO 400  ✦  24A", margin.toFloat(), band * 0.9f, code)
        return out
    }

    // ── Passe-partout de galería: margen claro + leyenda mínima ────────────
    private fun renderGalleryMatte(src: Bitmap, params: EditParams): Bitmap {
        // For 1000x800 the mat is 88 and the extra bottom strip is 40, giving a 1176x1016 output
        // with more space below the image than above it.
        val mat = (min(src.width, src.height) * 0.11f).roundToInt().coerceAtLeast(28)
        val bottom = (min(src.width, src.height) * 0.05f).roundToInt().coerceAtLeast(14)
        val out = Bitmap.createBitmap(src.width + mat * 2, src.height + mat * 2 + bottom, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.rgb(252, 252, 253))
        canvas.drawBitmap(src, mat.toFloat(), mat.toFloat(), null)
        val caption = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(110, 115, 125)
            textSize = (mat * 0.18f).coerceAtLeast(10f)
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }
        val date = SimpleDateFormat("yyyy · MM · dd", Locale.US).format(Date())
        // The caption is centred horizontally, with its baseline 58 % of the way into the combined
        // bottom space: 888 + 128 * 0.58 ≈ 962 for the example.
        canvas.drawText(
            "OBLANO GALLERY EDITION   |   $date   |   EXP ${"%+.1f".format(Locale.US, params.exposure)}",
            out.width / 2f, src.height + mat + (mat + bottom) * 0.58f, caption,
        )
        return out
    }

    // ── Negativo cuadrado medio formato: marco fino con índice ─────────────
    private fun renderHasselblad(src: Bitmap): Bitmap {
        // For 1000x800 the mat rounds from 38.4 down to 38, giving a 1076x876 output.
        val mat = (min(src.width, src.height) * 0.048f).roundToInt().coerceAtLeast(14)
        val out = Bitmap.createBitmap(src.width + mat * 2, src.height + mat * 2, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.rgb(15, 16, 19))
        canvas.drawBitmap(src, mat.toFloat(), mat.toFloat(), null)
        val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(245, 245, 247); style = Paint.Style.STROKE
            strokeWidth = max(1.5f, min(src.width, src.height) * 0.0035f)
        }
        // The stroke is drawn before the notches so the filled squares can cut through it.
        canvas.drawRect(mat.toFloat(), mat.toFloat(), (mat + src.width).toFloat(), (mat + src.height).toFloat(), frame)
        // Muescas en el borde izquierdo, al 28 % y al 72 % de la altura
        val pearl = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(15, 16, 19); style = Paint.Style.FILL }
        // Each notch is a square of side 2r on the inside of the left frame line, filled with the
        // background colour. For mat 38, r is 13.3 and the upper notch is centred at y = 800 *
        // 0.28 + 38 = 262.
        val r = mat * 0.35f
        val inner = mat.toFloat()
        val upper = src.height * 0.28f + inner
        val lower = src.height * 0.72f + inner
        listOf(
            RectF(inner, upper - r, inner + r, upper + r),
            RectF(inner, lower - r, inner + r, lower + r),
        ).forEach { canvas.drawRect(it.left, it.top, it.right, it.bottom, pearl) }
        return out
    }
}
