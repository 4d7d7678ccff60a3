/*
 * Holds a rectangle given as four edge fractions plus an amount, and round-trips it through JSON
 * under the same five keys; only fromJson checks the bounds.
 */
package com.oblano.color.model

import org.json.JSONObject

data class LegRetouch(
    val left: Float = 0.25f,
    val right: Float = 0.75f,
    val top: Float = 0.5f,
    val bottom: Float = 0.95f,
    val amount: Float = 0f
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("left", left)
            .put("right", right)
            .put("top", top)
            .put("bottom", bottom)
            .put("amount", amount)

    companion object {
        fun fromJson(json: JSONObject): LegRetouch {
            val retouch = LegRetouch(
                left = json.number("left", 0f..1f),
                right = json.number("right", 0f..1f),
                top = json.number("top", 0f..1f),
                bottom = json.number("bottom", 0f..1f),
                amount = json.number("amount", 0f..1f)
            )
            // Rejects spans under 0.05 or reversed ones: left 0.6 with right 0.58 gives -0.02 and
            // throws IllegalArgumentException.
            require(retouch.right - retouch.left >= 0.05f && retouch.bottom - retouch.top >= 0.05f) { "拉腿范围过小或反向" }
            return retouch
        }
    }
}
