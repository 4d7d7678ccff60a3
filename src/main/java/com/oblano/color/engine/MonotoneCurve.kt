/*
 * Builds a tone curve through control points and evaluates it with piecewise cubic Hermite
 * segments whose tangents are limited so each segment follows the direction of its data without
 * overshooting. The constructor cleans the points and computes one tangent per point once. After
 * that, eval only searches for a segment, blends it and clamps the output to 0..1.
 */
package com.oblano.color.engine

import com.oblano.color.model.CurvePoint
import kotlin.math.abs
import kotlin.math.sqrt

class MonotoneCurve(points: List<CurvePoint>) {
    private val xs: FloatArray
    private val ys: FloatArray
    /**
     * Tangent slope at each sanitized point, indexed like xs and ys.
     */
    private val ms: FloatArray

    init {
        val sanitized = sanitize(points)
        val n = sanitized.size
        xs = FloatArray(n) { sanitized[it].x }
        ys = FloatArray(n) { sanitized[it].y }
        ms = FloatArray(n)
        if (n >= 2) {
            val delta = FloatArray(n - 1) { i ->
                val dx = xs[i + 1] - xs[i]
                if (dx <= 1e-6f) 0f else (ys[i + 1] - ys[i]) / dx
            }
            // End tangents copy the secant slope of their only neighbouring segment.
            ms[0] = delta[0]
            ms[n - 1] = delta[n - 2]
            // If the neighbouring secants differ in sign or one is zero, the point is a peak, a
            // valley or a flat spot, so its tangent is zero. Otherwise the tangent is the average
            // of the two secants.
            for (i in 1 until n - 1) ms[i] = if (delta[i - 1] * delta[i] <= 0f) 0f else (delta[i - 1] + delta[i]) / 2f
            for (i in 0 until n - 1) {
                // A flat segment gets zero tangents at both ends so it stays exactly level.
                if (abs(delta[i]) < 1e-6f) {
                    ms[i] = 0f
                    ms[i + 1] = 0f
                } else {
                    val a = ms[i] / delta[i]
                    val b = ms[i + 1] / delta[i]
                    val s = a * a + b * b
                    // Tangent ratios outside the circle of radius 3 are scaled back onto it. For
                    // example, a=3 and b=3 give s=18 and tau≈0.707, so both ratios drop to about
                    // 2.12.
                    if (s > 9f) {
                        val tau = 3f / sqrt(s)
                        ms[i] = tau * a * delta[i]
                        ms[i + 1] = tau * b * delta[i]
                    }
                }
            }
        }
    }

    fun eval(x: Float): Float {
        val n = xs.size
        if (n < 2) return x.coerceIn(0f, 1f)
        // Outside the point range, the curve holds the first or last y value.
        if (x <= xs[0]) return ys[0]
        if (x >= xs[n - 1]) return ys[n - 1]

        var left = 0
        var right = n - 1
        // Binary search keeps xs[left] <= x < xs[right] until the two indices are adjacent.
        while (right - left > 1) {
            val middle = (left + right) / 2
            if (xs[middle] <= x) left = middle else right = middle
        }
        val h = xs[right] - xs[left]
        if (h <= 1e-6f) return ys[left]
        // t runs from 0 to 1 across the segment. At t=0.5 the weights are h00=h01=0.5, h10=0.125
        // and h11=-0.125.
        val t = (x - xs[left]) / h
        val t2 = t * t
        val t3 = t2 * t
        val h00 = 2f * t3 - 3f * t2 + 1f
        val h10 = t3 - 2f * t2 + t
        val h01 = -2f * t3 + 3f * t2
        val h11 = t3 - t2
        return (h00 * ys[left] + h10 * h * ms[left] + h01 * ys[right] + h11 * h * ms[right]).coerceIn(0f, 1f)
    }

    private fun sanitize(points: List<CurvePoint>): List<CurvePoint> {
        // With fewer than two usable points, the curve falls back to the identity diagonal.
        if (points.size < 2) return listOf(CurvePoint(0f, 0f), CurvePoint(1f, 1f))
        val clamped = points.map { CurvePoint(it.x.coerceIn(0f, 1f), it.y.coerceIn(0f, 1f)) }.sortedBy { it.x }
        val output = ArrayList<CurvePoint>()
        for (point in clamped) {
            // After sorting, a point closer than 0.0001 in x to the last kept point is dropped, so
            // the first point at each x wins.
            if (output.isEmpty() || point.x - output.last().x > 0.0001f) output.add(point)
        }
        return if (output.size < 2) listOf(CurvePoint(0f, 0f), CurvePoint(1f, 1f)) else output
    }
}
