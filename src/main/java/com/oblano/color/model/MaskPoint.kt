/*
 * Holds a point in normalized frame coordinates and converts it to and from a two-element JSON
 * array [x, y], checking and clamping values on read.
 */
package com.oblano.color.model

import org.json.JSONArray

/** 归一化到画面宽高的点。左上角是 0,0，右下角是 1,1。 */
data class MaskPoint(
    val x: Float,
    val y: Float,
) {
    fun clamped(): MaskPoint = copy(
        x = x.coerceIn(0f, 1f),
        y = y.coerceIn(0f, 1f),
    )

    fun toJson(): JSONArray = JSONArray().put(x).put(y)

    companion object {
        fun fromJson(value: JSONArray): MaskPoint {
            val point = MaskPoint(
                x = value.getDouble(0).toFloat(),
                y = value.getDouble(1).toFloat(),
            )
            // NaN would pass through coerceIn unchanged, so non-finite values are rejected before
            // clamping; for example [1.4, -0.2] reads as (1, 0).
            require(point.x.isFinite() && point.y.isFinite())
            return point.clamped()
        }
    }
}
