/*
 * Pairs a face region with its beauty settings and an on/off flag, nesting both as JSON objects
 * under region and settings.
 */
package com.oblano.color.model

import org.json.JSONObject

/** 单个人脸区域的美颜参数及启停状态。 */
data class FaceRetouch(
    val region: FaceRegion = FaceRegion(),
    val settings: BeautySettings = BeautySettings(),
    val enabled: Boolean = true,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("region", region.toJson())
        .put("settings", settings.toJson())
        .put("enabled", enabled)

    companion object {
        fun fromJson(json: JSONObject): FaceRetouch {
            // org.json getBoolean also accepts the strings "true" and "false", so this check
            // rejects them. A missing key makes get throw JSONException first.
            require(json.get("enabled") is Boolean) { "人脸启停必须为布尔值" }
            return FaceRetouch(
                region = FaceRegion.fromJson(json.getJSONObject("region")),
                settings = BeautySettings.fromJson(json.getJSONObject("settings")),
                enabled = json.getBoolean("enabled"),
            )
        }
    }
}
