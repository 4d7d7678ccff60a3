/*
 * Tests both ends of the AI colour-advice flow. The first test builds the user prompt from a
 * histogram of a real bitmap, using Robolectric's native graphics. The second turns a model reply
 * into EditParams and rejects replies with no recipe or with broken JSON.
 */
package com.oblano.color.engine

import android.graphics.Bitmap
import android.graphics.Color
import com.oblano.color.model.EditParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiColoristTest {
    @Test
    fun promptCarriesTheHistogram() {
        // A quarter of the pixels pure black, a quarter pure white.
        val pixels = IntArray(100 * 100) { i -> when (i % 4) { 0 -> Color.BLACK; 1 -> Color.WHITE; else -> Color.GRAY } }
        // The pixels cycle on i % 4: black for 0, white for 1, grey for 2 and 3. So 2,500 of the
        // 10,000 pixels clip at each end.
        val histogram = Histogram.of(Bitmap.createBitmap(pixels, 100, 100, Bitmap.Config.ARGB_8888))
        // The tallest luma bin is expected to be exactly 1, with zero tolerance.
        assertEquals(1f, histogram.luma.maxOrNull()!!, 0f)
        // A request of only whitespace still yields a prompt, which must contain the
        // automatic-optimisation wording.
        val prompt = AiColorist.buildUserPrompt("  ", histogram)
        // The clipping shares are printed with one decimal, as 25.0%.
        assertTrue(prompt, prompt.startsWith("直方图统计：阴影溢出 25.0%，高光溢出 25.0%"))
        assertTrue(prompt.contains("自动优化"))
    }

    @Test
    fun parserMapsAReplyToEditParamsAndRejectsMalformedJson() {
        // The JSON sits inside a fenced block after some chat text, so the parser has to pull it
        // out.
        val reply = """好的：```json
            {"title":"冷调胶片","rationale":"压低高光","exposure":3.5,"temperature":-0.4,"shadowGrade":0.3,
             "highlightGrade":-0.2,"gradeStrength":0.5,
             "hsl":[{},{"hue":0.1,"sat":-0.5,"lum":0.2},{},{},{},{"saturation":0.4},{},{}],
             "masterCurve":[[0,0.05],[0.5,0.45],[1,0.95]]}
            ```"""
        // Base params: sharpen 0.3 and contrast 0.8. Afterwards sharpen must still be 0.3, but
        // contrast must be 0.
        val suggestion = AiColorist.parseResponse(reply, EditParams(sharpen = 0.3f, contrast = 0.8f))
        val p = suggestion.params
        assertEquals("冷调胶片", suggestion.title)
        // The reply's exposure of 3.5 must come back as 2.5.
        assertEquals(2.5f, p.exposure)
        assertEquals(-0.4f, p.temperature)
        assertEquals(0f, p.contrast)
        assertEquals(0.3f, p.sharpen)
        assertEquals(listOf(0.3f, -0.2f, 0.5f), listOf(p.shadowGrade, p.highlightGrade, p.gradeStrength))
        // HSL entries accept both the short keys sat/lum and the full key saturation; empty
        // objects keep their slots.
        assertEquals(listOf(0.1f, -0.5f, 0.2f), p.hsl[1].let { listOf(it.hue, it.saturation, it.luminance) })
        assertEquals(0.4f, p.hsl[5].saturation)
        // Each masterCurve pair becomes a curve point, and its second number is the point's y.
        assertEquals(listOf(0.05f, 0.45f, 0.95f), p.curves.master.map { it.y })
        assertThrows(IllegalArgumentException::class.java) { AiColorist.parseResponse("没有配方") }
        // A missing comma between fields must raise IllegalArgumentException, not a partial
        // result.
        assertThrows(IllegalArgumentException::class.java) { AiColorist.parseResponse("{\"title\": \"冷调\" \"exposure\": 1}") }
    }
}
