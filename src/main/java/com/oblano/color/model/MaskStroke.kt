/*
 * Holds one brush stroke, a path of normalized points with a radius and an erase flag. It converts
 * to and from JSON, with each point stored as an [x, y] array.
 */
package com.oblano.color.model

import org.json.JSONArray
import org.json.JSONObject

data class MaskStroke(
    val points: List<MaskPoint>,
    val radius: Float = 0.08f,
    val erase: Boolean = false,
) {
    fun toJson(): JSONObject {
        val pointArray = JSONArray()
        points.forEach { pointArray.put(it.toJson()) }
        return JSONObject()
            .put("radius", radius)
            .put("erase", erase)
            .put("points", pointArray)
    }

    companion object {
        const val MAX_POINTS = 2048

        fun fromJson(value: JSONObject): MaskStroke {
            val pointArray = value.getJSONArray("points")
            // A stroke must have 1 to 2048 points, so an empty or longer array throws before any
            // point is parsed.
            require(pointArray.length() in 1..MAX_POINTS) { "画笔轨迹长度无效" }
            return MaskStroke(
                points = List(pointArray.length()) { MaskPoint.fromJson(pointArray.getJSONArray(it)) },
                radius = value.boundedFloat("radius", 0.08f, 0.005f, 0.4f),
                erase = value.optBoolean("erase", false),
            )
        }
    }
}
