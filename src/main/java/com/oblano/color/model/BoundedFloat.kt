/*
 * Reads an optional JSON number with a fallback, rejects NaN or infinity, and clamps it into
 * low..high.
 */
package com.oblano.color.model

import org.json.JSONObject

internal fun JSONObject.boundedFloat(key: String, fallback: Float, low: Float, high: Float): Float {
    val value = optDouble(key, fallback.toDouble()).toFloat()
    require(!value.isInfinite() && !value.isNaN()) { "无效蒙版参数：$key" }
    return value.coerceIn(low, high)
}
