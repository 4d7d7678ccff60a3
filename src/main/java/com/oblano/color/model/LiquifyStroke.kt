/*
 * Describes one displacement from a start point to an end point with a radius, written to and read
 * from JSON under matching keys.
 */
package com.oblano.color.model

import org.json.JSONObject

data class LiquifyStroke(
    val fromX: Float,
    val fromY: Float,
    val toX: Float,
    val toY: Float,
    val radius: Float = 0.09f
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("fromX", fromX)
            .put("fromY", fromY)
            .put("toX", toX)
            .put("toY", toY)
            .put("radius", radius)

    companion object {
        const val MAX_STROKES = 16

        fun fromJson(json: JSONObject): LiquifyStroke = LiquifyStroke(
            fromX = json.number("fromX", 0f..1f),
            fromY = json.number("fromY", 0f..1f),
            toX = json.number("toX", 0f..1f),
            toY = json.number("toY", 0f..1f),
            radius = if (json.has("radius")) json.number("radius", 0.02f..0.35f) else 0.09f
        )
    }
}
