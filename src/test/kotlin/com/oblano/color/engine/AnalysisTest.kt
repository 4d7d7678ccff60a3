/*
 * Checks the image-analysis engine on synthetic pictures: automatic correction, the smart sky
 * mask, style analysis grouped by scene, incremental brush rasterising, and how liquify and face
 * warps combine when a point is mapped back. Every picture is two flat colour bands drawn by the
 * picture helper, so each expected direction follows from the chosen RGB values.
 */
package com.oblano.color.engine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.oblano.color.model.BeautySettings
import com.oblano.color.model.FaceRetouch
import com.oblano.color.model.LiquifyStroke
import com.oblano.color.model.MaskKind
import com.oblano.color.model.MaskPoint
import com.oblano.color.model.MaskRangeType
import com.oblano.color.model.MaskShape
import com.oblano.color.model.MaskStroke
import com.oblano.color.model.Retouch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnalysisTest {
    /** [top] over the upper [split] of the frame, [bottom] below it. */
    private fun picture(top: Int, bottom: Int, split: Float = 0.4f, w: Int = 300, h: Int = 200) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            // The bottom colour fills the whole bitmap first, then the top colour is drawn over
            // the upper split fraction.
            eraseColor(bottom)
            Canvas(this).drawRect(0f, 0f, w.toFloat(), h * split, Paint().apply { color = top })
        }

    @Test
    fun autoCorrectionWarmsAndBrightensAColdDarkPicture() {
        // Both bands are dark, with blue highest, so the test expects a warmer temperature and a
        // positive exposure.
        val cold = picture(Color.rgb(50, 56, 64), Color.rgb(40, 45, 52))
        val params = AutoCorrectionAnalyzer.analyze(cold)
        assertTrue("temperature ${params.temperature}", params.temperature > 0.1f)
        assertTrue("exposure ${params.exposure}", params.exposure > 0.5f)
    }

    @Test
    fun smartSkyMaskCoversTheBlueTopBand() {
        // A blue top band over a green lower band, with the sky target and no extra hints.
        val mask = SmartSegmenter.buildSmartMask(
            picture(Color.rgb(70, 130, 220), Color.rgb(90, 110, 50)), SmartSegmenter.Target.SKY, emptyList(),
        )
        val range = mask.range!!
        assertEquals(MaskRangeType.Color, range.type)
        // Hue 216° of the band, within the range's tolerance.
        assertEquals(216f / 360f, range.hue, range.hueTolerance)
        val raster = MaskRasterizer.build(mask.shape)
        // Weights are stored row-major, so index = row × width + column, sampled at the middle
        // column. "and 0xFF" reads the byte as 0..255.
        fun weight(y: Float) = raster.weights[(raster.height * y).toInt() * raster.width + raster.width / 2].toInt() and 0xFF
        // Near the top the mask must be over 200 of 255; near the bottom it must be zero.
        assertTrue(weight(0.05f) > 200)
        assertEquals(0, weight(0.95f))
    }

    @Test
    fun styleFromAFewBitmapsGivesAProfileWithSceneCounts() {
        // Three landscapes whose lower band red is 70, 75 and 80.
        val warmLandscapes = List(3) { picture(Color.rgb(90, 150, 230), Color.rgb(70 + it * 5, 140, 60)) }
        // split 0.05 gives a thin bright strip over a nearly black frame, which must be classified
        // as night.
        val night = picture(Color.rgb(250, 240, 210), Color.rgb(12, 12, 20), split = 0.05f)
        val grouped = StyleAnalyzer.analyzeGrouped(warmLandscapes + night)
        val combined = grouped.combined
        assertEquals(mapOf(StyleAnalyzer.Scene.LANDSCAPE to 3, StyleAnalyzer.Scene.NIGHT to 1), combined.sceneCounts)
        // The groups must list landscape first, the larger group, and dominant must be that scene.
        assertEquals(listOf(StyleAnalyzer.Scene.LANDSCAPE to 3, StyleAnalyzer.Scene.NIGHT to 1), grouped.groups.map { it.scene to it.count })
        assertEquals(StyleAnalyzer.Scene.LANDSCAPE, grouped.dominant)
        assertTrue(combined.confidence in 0f..1f && combined.description.isNotBlank())
        // Saturated references push saturation up; the sky-heavy set reads cool.
        assertTrue("saturation ${combined.params.saturation}", combined.params.saturation > 0f)
        assertTrue("temperature ${combined.params.temperature}", combined.params.temperature < 0f)
    }

    @Test
    fun brushUpdatesRepaintAMovedTailAndStartAnEmptyOne() {
        fun brush(vararg points: MaskPoint) = MaskShape(kind = MaskKind.Brush, strokes = listOf(MaskStroke(points.toList())))
        val moved = brush(MaskPoint(0.7f, 0.7f), MaskPoint(0.8f, 0.7f))
        // Starts from a stroke near the top left and updates it to a stroke far away. The result
        // must equal a fresh build, so the old pixels must be cleared.
        val builder = MaskRasterizer.Builder(brush(MaskPoint(0.2f, 0.2f), MaskPoint(0.3f, 0.2f)))
        builder.update(moved)
        assertArrayEquals(MaskRasterizer.build(moved).weights, builder.raster().weights)
        // Starting from an empty brush, the first added point must also match a fresh build.
        val started = MaskRasterizer.Builder(brush())
        started.update(brush(MaskPoint(0.5f, 0.5f)))
        assertArrayEquals(MaskRasterizer.build(brush(MaskPoint(0.5f, 0.5f))).weights, started.raster().weights)
    }

    @Test
    fun faceWarpIsReadWhereLiquifyMovedThePoint() {
        val face = FaceRetouch(settings = BeautySettings(slim = 1f))
        val liquify = LiquifyStroke(0.4f, 0.45f, 0.5f, 0.45f, radius = 0.2f)
        val point = MaskPoint(0.4f, 0.45f)
        // Liquify is mapped first, then the face warp is mapped from where liquify moved the
        // point.
        val afterLiquify = RetouchMapping.toSource(point, Retouch(liquifyStrokes = listOf(liquify)), 1f)
        val chained = RetouchMapping.toSource(afterLiquify, Retouch(faces = listOf(face)), 1f)
        val both = RetouchMapping.toSource(point, Retouch(faces = listOf(face), liquifyStrokes = listOf(liquify)), 1f)
        // Both in one Retouch must give the same point, to 1e-5, so the face warp is read after
        // the liquify mapping.
        assertEquals(chained.x, both.x, 1e-5f)
        assertEquals(chained.y, both.y, 1e-5f)
    }
}
