/*
 * Holds one hue band's hue, saturation and luminance offsets and converts them to and from JSON
 * under short keys.
 */
package com.oblano.color.model

import org.json.JSONObject

/**
 * 单个色相通道的色相/饱和度/明度偏移；三者全为 0 时等同 identity。
 */
data class HslBand(
    val hue: Float = 0f,
    val saturation: Float = 0f,
    val luminance: Float = 0f,
) {
    val isIdentity: Boolean get() = hue == 0f && saturation == 0f && luminance == 0f

    fun toJson(): JSONObject = JSONObject()
        .put("hue", hue.toDouble())
        .put("sat", saturation.toDouble())
        .put("lum", luminance.toDouble())

    companion object {
        // Missing keys default to 0, so an empty object yields an identity band.
        fun fromJson(o: JSONObject) = HslBand(
            hue = o.optDouble("hue", 0.0).toFloat(),
            saturation = o.optDouble("sat", 0.0).toFloat(),
            luminance = o.optDouble("lum", 0.0).toFloat(),
        )
    }
}
