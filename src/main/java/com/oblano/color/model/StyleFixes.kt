/*
 * StyleFixes holds three correction strengths and turns them into nudges on an EditParams. apply
 * handles warmth, gray and skin separately, and only when a strength is above zero. Each adjusted
 * field is clamped to -1..1. toJson writes the strengths as doubles, and fromJson reads them back,
 * clamped to 0..1.
 */
package com.oblano.color.model

import org.json.JSONObject

data class StyleFixes(
    val warmth: Float = 0f,
    val gray: Float = 0f,
    val skin: Float = 0f,
) {
    val isNeutral: Boolean get() = warmth == 0f && gray == 0f && skin == 0f

    /**
     * Each strength scales fixed factors on the current values. For example, warmth 0.5 lowers
     * temperature by 0.05 and raises tint by 0.0175. Negative strengths can only come from the
     * constructor, and they change nothing.
     */
    fun apply(params: EditParams): EditParams {
        // All strengths are zero here, so the same params instance is returned untouched.
        if (isNeutral) return params
        var result = params
        if (warmth > 0f) {
            result = result.copy(
                temperature = (result.temperature - warmth * 0.1f).coerceIn(-1f, 1f),
                tint = (result.tint + warmth * 0.035f).coerceIn(-1f, 1f),
            )
        }
        if (gray > 0f) {
            result = result.copy(
                contrast = (result.contrast + gray * 0.14f).coerceIn(-1f, 1f),
                vibrance = (result.vibrance + gray * 0.08f).coerceIn(-1f, 1f),
                saturation = (result.saturation + gray * 0.1f).coerceIn(-1f, 1f),
            )
        }
        if (skin > 0f) {
            // Only the first two HSL bands are adjusted for skin tones.
            val hsl = result.hsl.mapIndexed { index, band ->
                if (index in 0..1) {
                    // With skin 1, these bands lose 0.1 saturation and gain 0.03 luminance.
                    band.copy(
                        saturation = (band.saturation - skin * 0.1f).coerceIn(-1f, 1f),
                        luminance = (band.luminance + skin * 0.03f).coerceIn(-1f, 1f),
                    )
                } else {
                    band
                }
            }
            result = result.copy(hsl = hsl)
        }
        return result
    }

    fun toJson(): JSONObject = JSONObject()
        .put("warmth", warmth.toDouble())
        .put("gray", gray.toDouble())
        .put("skin", skin.toDouble())

    companion object {
        fun fromJson(json: JSONObject): StyleFixes = StyleFixes(
            warmth = json.strength("warmth"),
            gray = json.strength("gray"),
            skin = json.strength("skin"),
        )

        // A missing key gives 0, and a non-finite value also gives 0. Any other value is clamped,
        // so 1.7 reads as 1.
        private fun JSONObject.strength(name: String): Float =
            optDouble(name, 0.0).toFloat().takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
    }
}
