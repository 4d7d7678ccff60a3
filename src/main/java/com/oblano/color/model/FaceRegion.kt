/*
 * Describes one face region in normalized frame coordinates, with landmark offsets relative to the
 * region, and converts it to and from JSON. toJson always writes the thirteen geometry values as
 * doubles. It writes the mask and outline weight only when they differ from their defaults, and
 * fromJson restores those defaults when the keys are absent.
 */
package com.oblano.color.model

import org.json.JSONObject

/**
 * 人脸区域，中心与尺寸为画面归一化坐标；五官锚点为相对区域的偏移。
 * [landmarkMask] 使用位组合记录哪些五官参与微调；缺省时全部启用。
 * [outlineWeight] 为 0 到 1 的轮廓权重，缺省为 1。
 */
data class FaceRegion(
    val centerX: Float = 0.5f,
    val centerY: Float = 0.4f,
    val width: Float = 0.35f,
    val height: Float = 0.45f,
    val angle: Float = 0f,
    val leftEyeX: Float = -0.20f,
    val leftEyeY: Float = -0.13f,
    val rightEyeX: Float = 0.20f,
    val rightEyeY: Float = -0.13f,
    val noseX: Float = 0f,
    val noseY: Float = 0.08f,
    val mouthX: Float = 0f,
    val mouthY: Float = 0.28f,
    val landmarkMask: Int = ALL_LANDMARKS,
    val outlineWeight: Float = 1f,
) {
    /**
     * Bitwise and binds tighter than !=, so this is true when any requested bit is set. With mask
     * 5 (LEFT_EYE or NOSE), NOSE gives true and MOUTH gives false, and several bits ORed together
     * give true if any one is enabled.
     */
    fun hasLandmark(landmark: Int): Boolean = landmarkMask and landmark != 0

    fun toJson(): JSONObject = JSONObject().apply {
        mapOf(
            "centerX" to centerX,
            "centerY" to centerY,
            "width" to width,
            "height" to height,
            "angle" to angle,
            "leftEyeX" to leftEyeX,
            "leftEyeY" to leftEyeY,
            "rightEyeX" to rightEyeX,
            "rightEyeY" to rightEyeY,
            "noseX" to noseX,
            "noseY" to noseY,
            "mouthX" to mouthX,
            "mouthY" to mouthY,
        ).forEach { (key, value) -> put(key, value.toDouble()) }
        // 只在标注为子集时写入，全部启用时省略。
        if (landmarkMask != ALL_LANDMARKS) put("landmarkMask", landmarkMask)
        // This is an exact float comparison against 1f, so any other weight, even 0.999f, is
        // written.
        if (outlineWeight != 1f) put("outlineWeight", outlineWeight.toDouble())
    }

    companion object {
        const val LEFT_EYE = 1
        const val RIGHT_EYE = 2
        const val NOSE = 4
        const val MOUTH = 8
        /**
         * Evaluates to 15, which is also the upper bound fromJson passes for landmarkMask.
         */
        const val ALL_LANDMARKS = LEFT_EYE or RIGHT_EYE or NOSE or MOUTH

        /**
         * Each field is read with its own allowed range passed to number: centers 0 to 1, sizes
         * 0.04 to 1, and landmark offsets -0.5 to 0.5.
         */
        fun fromJson(json: JSONObject): FaceRegion {
            return FaceRegion(
                centerX = number(json, "centerX", 0f..1f),
                centerY = number(json, "centerY", 0f..1f),
                width = number(json, "width", 0.04f..1f),
                height = number(json, "height", 0.04f..1f),
                angle = number(json, "angle", -3.15f..3.15f),
                leftEyeX = number(json, "leftEyeX", -0.5f..0.5f),
                leftEyeY = number(json, "leftEyeY", -0.5f..0.5f),
                rightEyeX = number(json, "rightEyeX", -0.5f..0.5f),
                rightEyeY = number(json, "rightEyeY", -0.5f..0.5f),
                noseX = number(json, "noseX", -0.5f..0.5f),
                noseY = number(json, "noseY", -0.5f..0.5f),
                mouthX = number(json, "mouthX", -0.5f..0.5f),
                mouthY = number(json, "mouthY", -0.5f..0.5f),
                landmarkMask = if (json.has("landmarkMask")) {
                    // The stored double must equal its truncated Int, so a fractional mask such as
                    // 5.5 becomes 5 and fails the require with IllegalArgumentException.
                    number(json, "landmarkMask", 0f..ALL_LANDMARKS.toFloat()).toInt().also {
                        // 位组合必须是整数
                        require(json.getDouble("landmarkMask") == it.toDouble())
                    }
                } else ALL_LANDMARKS,
                outlineWeight = if (json.has("outlineWeight")) {
                    number(json, "outlineWeight", 0f..1f)
                } else 1f,
            )
        }
    }
}
