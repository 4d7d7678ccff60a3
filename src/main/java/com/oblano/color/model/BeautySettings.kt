/*
 * Holds one set of beauty retouch strengths as an immutable value and converts it to and from
 * org.json. toJson writes every field as a double under a key equal to its property name. fromJson
 * reads the same keys back through number, with a range given per field. isNeutral lets callers
 * tell an all-default set from one that carries any adjustment.
 */
package com.oblano.color.model

import org.json.JSONObject

/** 美颜：皮肤 + 五官（-1..1）+ 脸型轮廓（0..1，0 为不处理）。 */
data class BeautySettings(
    val smooth: Float = 0f,        // 磨皮
    val whiten: Float = 0f,        // 美白
    val eyes: Float = 0f,          // 大眼
    val slim: Float = 0f,          // 瘦脸
    // 脸型轮廓细化（0..1）
    val jaw: Float = 0f,           // 瘦下颌/下巴
    val nose: Float = 0f,          // 鼻梁+鼻头
    val underEye: Float = 0f,      // 去眼袋/眼下阴影
    // 五官细化（-1..1，0 为不处理）
    val eyeSpacing: Float = 0f,    // 眼距
    val noseWidth: Float = 0f,     // 鼻翼宽度
    val mouthWidth: Float = 0f,    // 嘴型宽度
    val noseBridge: Float = 0f,    // 鼻梁
    val noseTip: Float = 0f,       // 鼻头大小
    val leftEyeSize: Float = 0f,   // 左眼大小
    val rightEyeSize: Float = 0f,  // 右眼大小
    // 脸型细化（0..1）
    val cranialTop: Float = 0f,    // 头顶/头骨
    val nasolabial: Float = 0f,    // 减轻法令纹
    val contour: Float = 0f,       // 轮廓
    val brightEyesTeeth: Float = 0f, // 美白眼睛和牙齿（0..1）
) {
    /**
     * Compares against a freshly built default instance using the generated data-class equals. It
     * is true only when each of the 18 fields still holds its default of 0f, so a single non-zero
     * strength such as eyes = -0.2f makes it false.
     */
    val isNeutral get() = this == BeautySettings()

    /**
     * Writes all 18 fields, converted to Double, under the keys fromJson reads. Its output
     * therefore always includes the twelve keys that fromJson would otherwise default.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("smooth", smooth.toDouble())
        .put("whiten", whiten.toDouble())
        .put("eyes", eyes.toDouble())
        .put("slim", slim.toDouble())
        .put("jaw", jaw.toDouble())
        .put("nose", nose.toDouble())
        .put("underEye", underEye.toDouble())
        .put("eyeSpacing", eyeSpacing.toDouble())
        .put("noseWidth", noseWidth.toDouble())
        .put("mouthWidth", mouthWidth.toDouble())
        .put("noseBridge", noseBridge.toDouble())
        .put("noseTip", noseTip.toDouble())
        .put("leftEyeSize", leftEyeSize.toDouble())
        .put("rightEyeSize", rightEyeSize.toDouble())
        .put("cranialTop", cranialTop.toDouble())
        .put("nasolabial", nasolabial.toDouble())
        .put("contour", contour.toDouble())
        .put("brightEyesTeeth", brightEyesTeeth.toDouble())

    companion object {
        // smooth, whiten, eyes, slim, jaw and nose are read without a has() check, while the other
        // twelve keys fall back to 0f when absent. For example, JSON holding only those first six
        // keys yields 0f for underEye through brightEyesTeeth. The range passed to number is -1..1
        // for eyes and the seven feature-detail fields, and 0..1 for the rest.
        fun fromJson(json: JSONObject): BeautySettings = BeautySettings(
            smooth = number(json, "smooth", 0f..1f),
            whiten = number(json, "whiten", 0f..1f),
            eyes = number(json, "eyes", -1f..1f),
            slim = number(json, "slim", 0f..1f),
            jaw = number(json, "jaw", 0f..1f),
            nose = number(json, "nose", 0f..1f),
            // 以下字段缺省时回退 0（中性）
            underEye = if (json.has("underEye")) number(json, "underEye", 0f..1f) else 0f,
            eyeSpacing = if (json.has("eyeSpacing")) number(json, "eyeSpacing", -1f..1f) else 0f,
            noseWidth = if (json.has("noseWidth")) number(json, "noseWidth", -1f..1f) else 0f,
            mouthWidth = if (json.has("mouthWidth")) number(json, "mouthWidth", -1f..1f) else 0f,
            noseBridge = if (json.has("noseBridge")) number(json, "noseBridge", -1f..1f) else 0f,
            noseTip = if (json.has("noseTip")) number(json, "noseTip", -1f..1f) else 0f,
            leftEyeSize = if (json.has("leftEyeSize")) number(json, "leftEyeSize", -1f..1f) else 0f,
            rightEyeSize = if (json.has("rightEyeSize")) number(json, "rightEyeSize", -1f..1f) else 0f,
            cranialTop = if (json.has("cranialTop")) number(json, "cranialTop", 0f..1f) else 0f,
            nasolabial = if (json.has("nasolabial")) number(json, "nasolabial", 0f..1f) else 0f,
            contour = if (json.has("contour")) number(json, "contour", 0f..1f) else 0f,
            brightEyesTeeth = if (json.has("brightEyesTeeth")) number(json, "brightEyesTeeth", 0f..1f) else 0f,
        )
    }
}
