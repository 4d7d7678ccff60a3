/*
 * Builds the final edit parameters for automatic color editing, taking one of three sources
 * (preset, then style, then base) and adding a strength-scaled exposure and white-balance
 * correction on top. render turns the stored state into EditParams, with masks, retouch, geometry
 * and repairs supplied by the caller. toJson and fromJson round-trip that state as version-2 JSON,
 * leaving masks, geometry and repairs out of base and correction.
 */
package com.oblano.color.model

import org.json.JSONObject

/**
 * 自动调色参数：基础参数、校正、风格与预设，以及各自的强度。
 */
data class AssistedEdit(
    val base: EditParams,
    val correction: EditParams = EditParams(),
    val correctionAnalyzed: Boolean = false,
    val correctionStrength: Float = 0f,
    val style: StyleProfile? = null,
    val styleStrength: Float = 0.8f,
    val preset: Preset? = null,
    val presetStrength: Float = 1f,
    /** 应用于风格结果的修正。 */
    val styleFixes: StyleFixes = StyleFixes(),
) {

    /**
     * 由预设、风格或基础参数生成结果，再叠加按强度缩放的校正曝光与白平衡，
     * 并附上蒙版、修饰、几何与修复。
     */
    fun render(
        masks: List<LocalMask>,
        retouch: Retouch = Retouch(),
        geometry: Geometry = Geometry(),
        repairs: List<CloneStroke> = emptyList(),
    ): EditParams {
        // 预设优先于风格；两者都没有时使用 base。
        val params = if (preset != null) {
            // When the preset excludes exposure or white balance, those fields come from base,
            // while every other field keeps the scaled preset value.
            preset.params.scaled(presetStrength).let {
                it.copy(
                    exposure = if (preset.includeExposure) it.exposure else base.exposure,
                    temperature = if (preset.includeWhiteBalance) it.temperature else base.temperature,
                    tint = if (preset.includeWhiteBalance) it.tint else base.tint,
                )
            }
        } else if (style != null) {
            // styleFixes is applied after scaling, so fixes act on the already weakened style
            // result.
            styleFixes.apply(style.params.scaled(styleStrength))
        } else {
            base
        }

        // 叠加校正的曝光与白平衡，按强度缩放并钳位。
        val feedbackStrength = correctionStrength.coerceIn(0f, 1f)
        // Strength is clamped before use, so 1.4 acts as 1. For example, exposure 4.5 plus
        // correction 2 at strength 0.5 gives 5.5, clamped to 5.
        return params.copy(
            exposure = (params.exposure + correction.exposure * feedbackStrength).coerceIn(-5f, 5f),
            temperature = (params.temperature + correction.temperature * feedbackStrength)
                .coerceIn(-1f, 1f),
            tint = (params.tint + correction.tint * feedbackStrength).coerceIn(-1f, 1f),
            masks = masks,
            retouch = retouch,
            geometry = geometry,
            repairs = repairs,
        )
    }

    /** 序列化为 JSON（版本 2），不保存蒙版、几何与修复。 */
    fun toJson(): JSONObject = JSONObject()
        .put("version", 2)
        .put("base", base.copy(masks = emptyList(), geometry = Geometry(), repairs = emptyList()).toJson())
        .put("correction", correction.copy(masks = emptyList(), geometry = Geometry(), repairs = emptyList()).toJson())
        .put("correctionAnalyzed", correctionAnalyzed)
        .put("correctionStrength", correctionStrength.toDouble())
        .put("style", style?.toJson())
        .put("styleStrength", styleStrength.toDouble())
        .put("preset", preset?.toJson())
        .put("presetStrength", presetStrength.toDouble())
        .put("styleFixes", styleFixes.toJson())

    companion object {
        fun fromJson(json: JSONObject): AssistedEdit {
            val version = json.getInt("version")
            // Only versions 1 and 2 are accepted; any other value throws IllegalArgumentException.
            require(version in 1..2) { "不支持的自动调色版本" }
            // Only exposure, temperature and tint are kept from the stored correction, because
            // render reads only those three; every other field resets to its default.
            val correction = EditParams.fromJson(json.getJSONObject("correction")).let {
                EditParams(exposure = it.exposure, temperature = it.temperature, tint = it.tint)
            }
            return AssistedEdit(
                base = EditParams.fromJson(json.getJSONObject("base"))
                    .copy(masks = emptyList(), repairs = emptyList()),
                correction = correction,
                correctionAnalyzed = json.optBoolean("correctionAnalyzed", false),
                correctionStrength = json.strength("correctionStrength", 0f),
                style = json.optJSONObject("style")?.let { StyleProfile.fromJson(it) },
                styleStrength = json.strength("styleStrength", 0.8f),
                preset = json.optJSONObject("preset")?.let { Preset.fromJson(it) },
                presetStrength = json.strength("presetStrength", 1f),
                // v1 项目没有该字段，使用默认值。
                styleFixes = if (version >= 2) {
                    // Falls back to defaults when the object is missing or StyleFixes.fromJson
                    // returns null.
                    json.optJSONObject("styleFixes")
                        ?.let { f -> StyleFixes.fromJson(f) ?: StyleFixes() }
                        ?: StyleFixes()
                } else {
                    StyleFixes()
                },
            )
        }

        // Missing or non-finite values fall back to the default; other values are clamped to 0..1,
        // so 1.7 becomes 1 and -0.2 becomes 0.
        private fun JSONObject.strength(name: String, fallback: Float): Float =
            optDouble(name, fallback.toDouble()).toFloat()
                .takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: fallback
    }
}
