/*
 * Describes a mask's selection range by a luminance band with feather, by hue with tolerance, and
 * by a saturation floor. Both sets of fields are always stored and written to JSON, whatever the
 * type. fromJson reads the same keys back.
 */
package com.oblano.color.model

import org.json.JSONObject

data class MaskRange(
    val type: MaskRangeType = MaskRangeType.Luminance,
    val low: Float = 0.20f,
    val high: Float = 0.80f,
    val feather: Float = 0.12f,
    val hue: Float = 0f,
    val hueTolerance: Float = 0.12f,
    val saturationFloor: Float = 0.15f,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("type", type.name)
        .put("low", low)
        .put("high", high)
        .put("feather", feather)
        .put("hue", hue)
        .put("hueTolerance", hueTolerance)
        .put("saturationFloor", saturationFloor)

    companion object {
        /** 用采样到的色相和饱和度生成颜色选区。 */
        fun sampled(hue: Float, saturation: Float): MaskRange = MaskRange(
            type = MaskRangeType.Color,
            hue = hue.coerceIn(0f, 1f),
            hueTolerance = 0.12f,
            saturationFloor = (saturation * 0.35f).coerceIn(0.05f, 0.60f),
        )

        fun fromJson(value: JSONObject): MaskRange {
            val low = value.boundedFloat("low", 0.20f, 0f, 1f)
            val high = value.boundedFloat("high", 0.80f, 0f, 1f)
            // This check runs on the values as read, so equal bounds such as 0.5 and 0.5 throw
            // IllegalArgumentException.
            require(low < high) { "亮度范围下限必须小于上限" }
            return MaskRange(
                type = MaskRangeType.valueOf(value.getString("type")),
                low = low,
                high = high,
                feather = value.boundedFloat("feather", 0.12f, 0f, 0.35f),
                hue = value.boundedFloat("hue", 0f, 0f, 1f),
                hueTolerance = value.boundedFloat("hueTolerance", 0.12f, 0.01f, 0.50f),
                saturationFloor = value.boundedFloat("saturationFloor", 0.15f, 0f, 1f),
            )
        }
    }
}
