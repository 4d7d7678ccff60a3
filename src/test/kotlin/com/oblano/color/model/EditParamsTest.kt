/*
 * Round-trips an EditParams that carries curves, a radial mask and the last frame style through
 * JSON. It then checks that a Preset built from those params keeps the tone values and curves but
 * comes back with no masks.
 */
package com.oblano.color.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditParamsTest {
    @Test
    fun recipeSurvivesJsonAndPresetDropsCanvasData() {
        val params = EditParams(
            exposure = 0.4f, temperature = -0.2f, grain = 0.3f, frameStyle = FrameStyle.values().last(),
            curves = Curves().copy(master = listOf(CurvePoint(0f, 0f), CurvePoint(0.5f, 0.6f), CurvePoint(1f, 1f))),
            masks = listOf(LocalMask(shape = MaskShape.create(MaskKind.Radial, 1.5f), exposure = 0.5f)),
        )
        // The JSON is turned into a string and parsed again, so the check covers the serialised
        // text.
        assertEquals(params, EditParams.fromJson(JSONObject(params.toJson().toString())))

        val preset = Preset("p1", "Mine", "", params)
        val back = Preset.fromJson(JSONObject(preset.toJson().toString()))
        assertEquals(0.4f, back.params.exposure)
        assertEquals(params.curves, back.params.curves)
        assertTrue(back.params.masks.isEmpty())
    }
}
