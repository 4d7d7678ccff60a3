/*
 * Turns a Preset into version-1 JSON through EditParams.toJson and reads it back through
 * EditParams.fromJson. Both directions reset repairs, retouch, geometry and masks to their
 * defaults.
 */
package com.oblano.color.model

import org.json.JSONObject

/**
 * 可分享的修图预设。部位校色、局部调整、人像修图与几何数据绑定具体画布，
 * 导出与导入时均被清除。
 */
data class Preset(val id: String, val name: String, val description: String, val params: EditParams,
    val includeExposure: Boolean = true,
    val includeWhiteBalance: Boolean = true
) {

    /**
     * The version is fixed at 1, which is the only value fromJson accepts.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("version", 1).put("id", id).put("name", name).put("description", description)
        .put("params", params.copy(repairs = emptyList(), retouch = Retouch(), geometry = Geometry(), masks = emptyList()).toJson())
        .put("includeExposure", includeExposure).put("includeWhiteBalance", includeWhiteBalance)

    companion object {
        fun fromJson(json: JSONObject): Preset {
            // A missing or non-numeric version makes getInt throw a JSONException, not this
            // message.
            if (json.getInt("version") != 1) throw IllegalArgumentException("不支持的预设版本")
            return Preset(json.getString("id"), json.getString("name"),
                json.optString("description"),
                EditParams.fromJson(json.getJSONObject("params")).copy(repairs = emptyList(), retouch = Retouch(), geometry = Geometry(), masks = emptyList()),
                json.optBoolean("includeExposure", true),
                json.optBoolean("includeWhiteBalance", true))
        }
    }
}
