/*
 * StyleProfile saves a reusable style, keeping only the global adjustments of its params. Both
 * toJson and fromJson reset masks, retouch, geometry and repairs, so local edits never travel with
 * a style. fromJson checks the version, fills defaults for optional fields and always stamps the
 * result with CURRENT_VERSION. It also rejects analysis data that does not match sampleCount.
 */
package com.oblano.color.model

import org.json.JSONObject

data class StyleProfile(
    val version: Int = CURRENT_VERSION,
    val id: String,
    val name: String,
    val createdAt: Long,
    val sampleCount: Int,
    val swatch: Int,
    val description: String,
    val params: EditParams,
    val analysis: StyleAnalysis? = null,
) {
    /**
     * With org.json, putting a null analysis removes the key. fromJson then reads that as no
     * analysis.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("version", version)
        .put("id", id)
        .put("name", name)
        .put("createdAt", createdAt)
        .put("sampleCount", sampleCount)
        .put("swatch", swatch)
        .put("description", description)
        .put(
            "params",
            params.copy(
                masks = emptyList(),
                retouch = Retouch(),
                geometry = Geometry(),
                repairs = emptyList(),
            ).toJson(),
        )
        .put("analysis", analysis?.toJson())

    companion object {
        const val CURRENT_VERSION = 2

        fun fromJson(value: JSONObject): StyleProfile {
            // A missing version counts as 1. A non-numeric version throws through error, so it
            // raises IllegalStateException rather than IllegalArgumentException.
            val versionValue = if (value.has("version")) {
                value.get("version") as? Number ?: error("风格版本无效")
            } else 1
            // This rejects fractional versions: 2.5 truncates to 2, and 2.0 differs from 2.5.
            require(versionValue.toDouble() == versionValue.toInt().toDouble()) { "风格版本无效" }
            val version = versionValue.toInt()
            require(version in 1..CURRENT_VERSION) { "不支持的风格版本：$version" }
            // Here sampleCount is clamped to 0..64 and name falls back when blank. Version 1 input
            // is upgraded to CURRENT_VERSION.
            val style = StyleProfile(
                version = CURRENT_VERSION,
                id = value.getString("id"),
                name = value.optString("name").ifBlank { "未命名风格" },
                createdAt = value.optLong("createdAt", 0L),
                sampleCount = value.optInt("sampleCount", 0).coerceIn(0, 64),
                swatch = value.optInt("swatch", 0xFF3A4149.toInt()),
                description = value.optString("description"),
                params = EditParams.fromJson(value.getJSONObject("params"))
                    .copy(
                        masks = emptyList(),
                        retouch = Retouch(),
                        geometry = Geometry(),
                        repairs = emptyList(),
                    ),
                analysis = if (value.has("analysis") && !value.isNull("analysis")) {
                    // Analysis is accepted only from version 2 data, so a version 1 file that
                    // carries analysis is rejected.
                    require(version >= 2) { "风格分析需要版本 2" }
                    StyleAnalysis.fromJson(value.getJSONObject("analysis"))
                } else {
                    null
                },
            )
            // The comparison uses the clamped sampleCount. A stored count of 70 becomes 64, so
            // scene counts that sum to 70 fail here.
            require(style.analysis == null || style.analysis.sceneCounts.values.sum() == style.sampleCount) {
                "风格分析参考数量不匹配"
            }
            return style
        }
    }
}
