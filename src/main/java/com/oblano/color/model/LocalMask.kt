/*
 * Describes one local adjustment mask: a shape, an optional range, a name and four adjustment
 * amounts, with JSON conversion. fromJson parses each field with its own validation, clamping
 * numbers through boundedFloat and throwing on a bad name, a non-finite number or a missing shape.
 */
package com.oblano.color.model

import org.json.JSONObject

data class LocalMask(
    val shape: MaskShape = MaskShape(),
    val enabled: Boolean = true,
    val inverted: Boolean = false,
    val exposure: Float = 0f,
    val temperature: Float = 0f,
    val saturation: Float = 0f,
    val detail: Float = 0f,
    val range: MaskRange? = null,
    val name: String = ""
) {
    /**
     * True when the mask is disabled or all four amounts are zero; shape, inversion and range do
     * not affect it.
     */
    val isNeutral: Boolean
        get() = !enabled || (exposure == 0f && temperature == 0f && saturation == 0f && detail == 0f)

    fun toJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("shape", shape.toJson())
        .put("enabled", enabled)
        .put("inverted", inverted)
        .put("exposure", exposure)
        .put("temperature", temperature)
        .put("saturation", saturation)
        .put("detail", detail)
        .put("range", range?.toJson() ?: JSONObject.NULL)

    companion object {
        fun fromJson(value: JSONObject): LocalMask {
            val shape = MaskShape.fromJson(value.getJSONObject("shape"))
            val enabled = value.optBoolean("enabled", true)
            val inverted = value.optBoolean("inverted", false)
            // Out-of-range values are clamped, not rejected: an exposure of 5 becomes 3.
            val exposure = value.boundedFloat("exposure", 0f, -3f, 3f)
            val temperature = value.boundedFloat("temperature", 0f, -1f, 1f)
            val saturation = value.boundedFloat("saturation", 0f, -1f, 1f)
            val detail = value.boundedFloat("detail", 0f, 0f, 1f)
            val range = value.opt("range")?.takeUnless { it == JSONObject.NULL }?.let { MaskRange.fromJson(it as JSONObject) }
            val name = value.optString("name", "").also {
                require(
                    it.length <= 24 && it.none { char -> char.isISOControl() }
                ) { "蒙版名称无效" }
            }
            return LocalMask(shape, enabled, inverted, exposure, temperature, saturation, detail, range, name)
        }
    }
}
