/*
 * Holds portrait retouch data (faces, legs, body and liquify strokes) and writes it to JSON tagged
 * with a version from 1 to 7. toJson picks the lowest version that can express the data. fromJson
 * rejects a declared version that is too low for the face fields it finds, and its checks mirror
 * the toJson thresholds for versions 2 to 6. Body and liquify keys are written only when they hold
 * data, and they fall back to neutral values when absent.
 */
package com.oblano.color.model

import org.json.JSONArray
import org.json.JSONObject

data class Retouch(val faces: List<FaceRetouch> = emptyList(), val legs: LegRetouch = LegRetouch(),
    val body: BodyRetouch = BodyRetouch(), val liquifyStrokes: List<LiquifyStroke> = emptyList()) {
    /**
     * A face counts as neutral if it is disabled or its settings are neutral. Legs must have an
     * amount of exactly 0f.
     */
    val isNeutral: Boolean get() = faces.all { !it.enabled || it.settings.isNeutral } && legs.amount == 0f &&
        body.isNeutral && liquifyStrokes.isEmpty()
    fun toJson(): JSONObject {
        // 写出能表达当前数据的最低版本
        val version = when {
            !body.isNeutral || liquifyStrokes.isNotEmpty() -> 7
            faces.any { it.settings.cranialTop != 0f || it.settings.nasolabial != 0f || it.settings.contour != 0f || it.settings.brightEyesTeeth != 0f } -> 7
            faces.any { it.settings.leftEyeSize != 0f || it.settings.rightEyeSize != 0f } -> 6
            faces.any { it.settings.noseBridge != 0f || it.settings.noseTip != 0f } -> 5
            faces.any { it.settings.eyeSpacing != 0f || it.settings.noseWidth != 0f || it.settings.mouthWidth != 0f } -> 4
            faces.any { it.settings.underEye != 0f } -> 3
            // Any face that narrows its landmark mask or moves outline weight off 1 needs at least
            // version 2.
            faces.any { it.region.landmarkMask != FaceRegion.ALL_LANDMARKS || it.region.outlineWeight != 1f } -> 2
            else -> 1
        }
        return JSONObject().put("version", version)
            .put("faces", JSONArray().apply { faces.forEach { put(it.toJson()) } })
            .put("legs", legs.toJson())
            .also { if (!body.isNeutral) it.put("body", body.toJson()) }
            .also { if (liquifyStrokes.isNotEmpty()) it.put("liquifyStrokes", JSONArray().apply { liquifyStrokes.forEach { s -> put(s.toJson()) } }) }
    }
    companion object {
        /**
         * Limit enforced only when decoding; toJson writes any number of faces.
         */
        const val MAX_FACES = 3
        fun fromJson(json: JSONObject): Retouch {
            // Any JSON number is accepted, so 3.0 passes but the string "3" fails the cast.
            val version = (json.get("version") as? Number)?.toDouble()
                ?: throw IllegalArgumentException("不支持的修图版本")
            // Values such as 2.5, 0 and 8 are rejected.
            if (version != version.toInt().toDouble() || version !in 1.0..7.0) throw IllegalArgumentException("不支持的修图版本")
            val faces = json.getJSONArray("faces")
            if (faces.length() > MAX_FACES) throw IllegalArgumentException("最多支持 $MAX_FACES 张人脸")
            val decoded = (0 until faces.length()).map { FaceRetouch.fromJson(faces.getJSONObject(it)) }
            // For example, an underEye of 0.2 under version 2 fails the next check, because that
            // field needs version 3.
            if (version < 2 && decoded.any { it.region.landmarkMask != FaceRegion.ALL_LANDMARKS || it.region.outlineWeight != 1f }) throw IllegalArgumentException("修图定位需要版本 2")
            if (version < 3 && decoded.any { it.settings.underEye != 0f }) throw IllegalArgumentException("眼袋提亮需要修图版本 3")
            if (version < 4 && decoded.any { it.settings.eyeSpacing != 0f || it.settings.noseWidth != 0f || it.settings.mouthWidth != 0f }) {
                throw IllegalArgumentException("五官微调需要修图版本 4")
            }
            if (version < 5 && decoded.any { it.settings.noseBridge != 0f || it.settings.noseTip != 0f }) {
                throw IllegalArgumentException("鼻梁和鼻尖调整需要修图版本 5")
            }
            if (version < 6 && decoded.any { it.settings.leftEyeSize != 0f || it.settings.rightEyeSize != 0f }) {
                throw IllegalArgumentException("单眼大小调整需要修图版本 6")
            }
            // An absent body decodes as neutral whatever the declared version.
            val body = json.optJSONObject("body")?.let { BodyRetouch.fromJson(it) } ?: BodyRetouch()
            val liquify = json.optJSONArray("liquifyStrokes")?.let { array ->
                if (array.length() > LiquifyStroke.MAX_STROKES) throw IllegalArgumentException("自由液化笔数过多")
                List(array.length()) { LiquifyStroke.fromJson(array.getJSONObject(it)) }
            } ?: emptyList()
            // legs is mandatory; getJSONObject throws a JSONException when it is missing.
            return Retouch(decoded, LegRetouch.fromJson(json.getJSONObject("legs")), body, liquify)
        }
    }
}
