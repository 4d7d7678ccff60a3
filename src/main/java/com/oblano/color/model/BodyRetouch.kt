/*
 * Holds body-shaping parameters as an immutable value. It has four placement values (centerX,
 * shoulderY, waistY, bodyWidth) with non-zero defaults and five strengths that default to 0f.
 * toJson and fromJson use the same keys, and fromJson treats every key as optional.
 */
package com.oblano.color.model

import org.json.JSONObject

/**
 * 显瘦软调：bodyWidth、waistSlim、shoulderAngle、neckLength、limbSlim。
 */
data class BodyRetouch(
    val centerX: Float = 0.5f,
    val shoulderY: Float = 0.34f,
    val waistY: Float = 0.54f,
    val bodyWidth: Float = 0.44f,
    // 0..1，0 = 中性不处理
    val waistSlim: Float = 0f,
    val shoulderAngle: Float = 0f,
    val neckLength: Float = 0f,
    val limbSlim: Float = 0f,
    // 大头，0=关
    val headScale: Float = 0f,
) {
    /**
     * Checks only the five strengths, so placement values alone do not count: BodyRetouch(centerX
     * = 0.3f) is still neutral.
     */
    val isNeutral get() =
        waistSlim == 0f && shoulderAngle == 0f && neckLength == 0f &&
            limbSlim == 0f && headScale == 0f

    fun toJson(): JSONObject = JSONObject()
        .put("centerX", centerX.toDouble())
        .put("shoulderY", shoulderY.toDouble())
        .put("waistY", waistY.toDouble())
        .put("bodyWidth", bodyWidth.toDouble())
        .put("waistSlim", waistSlim.toDouble())
        .put("shoulderAngle", shoulderAngle.toDouble())
        .put("neckLength", neckLength.toDouble())
        .put("limbSlim", limbSlim.toDouble())
        .put("headScale", headScale.toDouble())

    companion object {
        // Each absent key falls back to the same default as the constructor, so an empty
        // JSONObject gives BodyRetouch(). Present values go through number with ranges 0.1..0.9
        // for centerX, 0.1..0.8 for shoulderY, 0.2..0.9 for waistY, 0.15..0.95 for bodyWidth and
        // 0..1 for each strength.
        fun fromJson(json: JSONObject): BodyRetouch = BodyRetouch(
            centerX = if (json.has("centerX")) number(json, "centerX", 0.1f..0.9f) else 0.5f,
            shoulderY = if (json.has("shoulderY")) number(json, "shoulderY", 0.1f..0.8f) else 0.34f,
            waistY = if (json.has("waistY")) number(json, "waistY", 0.2f..0.9f) else 0.54f,
            bodyWidth = if (json.has("bodyWidth")) number(json, "bodyWidth", 0.15f..0.95f) else 0.44f,
            // 缺省时回退 0（不处理）
            waistSlim = if (json.has("waistSlim")) number(json, "waistSlim", 0f..1f) else 0f,
            shoulderAngle = if (json.has("shoulderAngle")) number(json, "shoulderAngle", 0f..1f) else 0f,
            neckLength = if (json.has("neckLength")) number(json, "neckLength", 0f..1f) else 0f,
            limbSlim = if (json.has("limbSlim")) number(json, "limbSlim", 0f..1f) else 0f,
            headScale = if (json.has("headScale")) number(json, "headScale", 0f..1f) else 0f,
        )
    }
}
