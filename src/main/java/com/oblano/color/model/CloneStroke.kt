/*
 * Describes one clone brush stroke as a path of points in the 0..1 range, an offset to the source
 * area in -1..1, a radius and a hardness. The init block rejects non-finite or out-of-range
 * values, so any instance that exists has passed these checks. fromJson parses the form that
 * toJson writes and goes through the same init checks. validate adds limits on a whole list of
 * strokes that one stroke cannot enforce on its own.
 */
package com.oblano.color.model

import org.json.JSONArray
import org.json.JSONObject

data class CloneStroke(
    val points: List<MaskPoint>,
    val offset: MaskPoint,
    val radius: Float = 0.025f,
    val hardness: Float = 0.65f,
) {
    init {
        // A stroke needs at least one point and at most MAX_POINTS points.
        require(points.size in 1..MAX_POINTS) { "仿制轨迹无效" }
        require(points.all { it.x.isFinite() && it.y.isFinite() && it.x in 0f..1f && it.y in 0f..1f }) { "仿制轨迹无效" }
        // The offset's range is wider than the points' range because it is a displacement and may
        // be negative.
        require(offset.x.isFinite() && offset.y.isFinite() && offset.x in -1f..1f && offset.y in -1f..1f) { "仿制源偏移无效" }
        require(radius.isFinite() && radius in MIN_RADIUS..MAX_RADIUS) { "仿制笔刷大小无效" }
        require(hardness.isFinite() && hardness in 0f..1f) { "仿制笔刷硬度无效" }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("points", JSONArray().apply { points.forEach { put(it.toJson()) } })
        .put("offset", offset.toJson())
        .put("radius", radius.toDouble())
        .put("hardness", hardness.toDouble())

    companion object {
        const val MAX_STROKES = 64
        const val MAX_POINTS = 2048
        const val MAX_TOTAL_POINTS = 16_384
        const val MIN_RADIUS = 0.0005f
        const val MAX_RADIUS = 0.15f

        private fun JSONArray.point(): MaskPoint {
            // Each point must be a two-element array of numbers, so strings that getDouble would
            // otherwise coerce are rejected.
            require(length() == 2 && get(0) is Number && get(1) is Number) { "仿制坐标无效" }
            return MaskPoint(getDouble(0).toFloat(), getDouble(1).toFloat())
        }

        fun fromJson(json: JSONObject): CloneStroke {
            val source = json.getJSONArray("points")
            // The length is checked before the list is built, which bounds the allocation. init
            // checks the same range again.
            require(source.length() in 1..MAX_POINTS) { "仿制轨迹长度无效" }
            // The Number type check rejects string values before getDouble can parse them.
            require(json.get("radius") is Number && json.get("hardness") is Number) { "仿制笔刷参数无效" }
            val points = List(source.length()) { source.getJSONArray(it).point() }
            return CloneStroke(
                points = points,
                offset = json.getJSONArray("offset").point(),
                radius = json.getDouble("radius").toFloat(),
                hardness = json.getDouble("hardness").toFloat(),
            )
        }

        fun validate(strokes: List<CloneStroke>) {
            // The sum is a Long because it is computed before the stroke count is checked, so the
            // list may be of any size.
            val pointCount = strokes.sumOf { it.points.size.toLong() }
            // The total cap is the tighter limit: 64 strokes of 2048 points is 131072 points, far
            // above 16384.
            require(strokes.size <= MAX_STROKES && pointCount <= MAX_TOTAL_POINTS) { "仿制笔迹数量超限" }
        }
    }
}
