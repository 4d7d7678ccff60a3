/*
 * Describes a mask's geometry: its kind, the frame aspect, two control points, a feather amount
 * and brush strokes. create gives starting values for each kind. toJson writes every field,
 * including nested points and strokes. fromJson reads them back through MaskPoint and MaskStroke
 * and limits the stroke count.
 */
package com.oblano.color.model

import org.json.JSONArray
import org.json.JSONObject

data class MaskShape(
    val kind: MaskKind = MaskKind.Linear,
    val aspect: Float = 1f,
    val start: MaskPoint = MaskPoint(0.5f, 0.25f),
    val end: MaskPoint = MaskPoint(0.5f, 0.75f),
    val feather: Float = 1f,
    val strokes: List<MaskStroke> = emptyList(),
) {
    fun toJson(): JSONObject {
        val strokeArray = JSONArray()
        strokes.forEach { strokeArray.put(it.toJson()) }
        return JSONObject()
            .put("kind", kind.name)
            .put("aspect", aspect)
            .put("start", start.toJson())
            .put("end", end.toJson())
            .put("feather", feather)
            .put("strokes", strokeArray)
    }

    companion object {
        const val MAX_STROKES = 128

        /**
         * Linear keeps the constructor defaults, a vertical line from (0.5, 0.25) to (0.5, 0.75)
         * with feather 1. Full only sets feather to 0.
         */
        fun create(kind: MaskKind, aspect: Float): MaskShape = when (kind) {
            MaskKind.Linear -> MaskShape(kind = kind, aspect = aspect)
            MaskKind.Radial -> MaskShape(
                kind = kind,
                aspect = aspect,
                start = MaskPoint(0.5f, 0.5f),
                end = MaskPoint(0.78f, 0.78f),
                feather = 0.60f,
            )
            MaskKind.Full -> MaskShape(kind = kind, aspect = aspect, feather = 0f)
            MaskKind.Brush -> MaskShape(kind = kind, aspect = aspect, feather = 0.60f)
        }

        fun fromJson(value: JSONObject): MaskShape {
            // A missing strokes key reads as an empty list. In contrast, kind, start and end are
            // read with getters that throw when the key is absent.
            val strokeArray = value.optJSONArray("strokes") ?: JSONArray()
            require(strokeArray.length() <= MAX_STROKES) { "画笔笔数过多" }
            return MaskShape(
                kind = MaskKind.valueOf(value.getString("kind")),
                aspect = value.boundedFloat("aspect", 1f, 0.001f, 1000f),
                start = MaskPoint.fromJson(value.getJSONArray("start")),
                end = MaskPoint.fromJson(value.getJSONArray("end")),
                feather = value.boundedFloat("feather", 1f, 0f, 1f),
                strokes = List(strokeArray.length()) { MaskStroke.fromJson(strokeArray.getJSONObject(it)) },
            )
        }
    }
}
