/*
 * Reads a JSON field as a finite Float inside a range, throwing IllegalArgumentException
 * otherwise.
 */
package com.oblano.color.model

import org.json.JSONObject

internal fun JSONObject.number(key: String, range: ClosedFloatingPointRange<Float>): Float {
    // A numeric string like "1.5" is rejected here, even though getDouble would have parsed it.
    if (get(key) !is Number) throw IllegalArgumentException("修图参数必须为数字")
    val value = getDouble(key).toFloat()
    if (!value.isFinite() || value !in range) throw IllegalArgumentException("修图参数超出范围：$key")
    return value
}

/**
 * The extension compiles to the same JVM signature, so this function needs a distinct name.
 */
@JvmName("numberOf")
internal fun number(json: JSONObject, key: String, range: ClosedFloatingPointRange<Float>): Float =
    json.number(key, range)
