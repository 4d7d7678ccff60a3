/*
 * Points to a LUT by id and title, together with a blend intensity. toJson writes the three
 * fields, and fromJson reads them back. fromJson applies the same id and title checks as
 * LutProfile.readFrom and also requires a finite intensity within 0..1.
 */
package com.oblano.color.model

import org.json.JSONObject

data class LutRef(
    val id: String,
    val title: String,
    val intensity: Float = 1f,
) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("title", title).put("intensity", intensity)

    companion object {
        private const val MAX_TITLE_LENGTH = 64

        fun fromJson(value: JSONObject): LutRef {
            val id = value.getString("id")
            require(Regex("lut_[A-Za-z0-9_-]{8,48}").matches(id)) { "LUT 标识无效" }
            val title = value.getString("title")
            require(title.length in 1..MAX_TITLE_LENGTH && title.none(Char::isISOControl)) { "LUT 名称无效" }
            val intensity = value.getDouble("intensity").toFloat()
            require(intensity.isFinite() && intensity in 0f..1f) { "LUT 强度超出范围" }
            return LutRef(id, title, intensity)
        }
    }
}
