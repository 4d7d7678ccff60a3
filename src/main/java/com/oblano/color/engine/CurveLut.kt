package com.oblano.color.engine

import com.oblano.color.model.CurvePoint
import com.oblano.color.model.EditParams

/**
 * Produces a single 256-entry LUT of the red, green, blue and master curves
 * as packed bytes.
 */
object CurveLut {
    const val SIZE = 256

    /** Builds packed LUT: for each i: [R,G,B,M] bytes, each curve evaluated independently. */
    fun build(params: EditParams): ByteArray {
        val r = MonotoneCurve(params.curves.red)
        val g = MonotoneCurve(params.curves.green)
        val b = MonotoneCurve(params.curves.blue)
        val m = MonotoneCurve(params.curves.master)
        // Entries are interleaved as R, G, B, Master per input level.
        val out = ByteArray(SIZE * 4)
        for (i in 0 until SIZE) {
            // Maps indices 0..255 onto 0..1 inclusive.
            val x = i / 255f
            out[i * 4 + 0] = toByte(r.eval(x))
            out[i * 4 + 1] = toByte(g.eval(x))
            out[i * 4 + 2] = toByte(b.eval(x))
            out[i * 4 + 3] = toByte(m.eval(x))
        }
        return out
    }

    /** Evaluates the curve through [points] at [x]. */
    fun eval(points: List<CurvePoint>, x: Float): Float = MonotoneCurve(points).eval(x)

    /**
     * Rounds to nearest. Values above 127 become negative signed bytes, but the bit pattern still
     * holds 0..255.
     */
    private fun toByte(v: Float): Byte = (v.coerceIn(0f, 1f) * 255f + 0.5f).toInt().toByte()
}
