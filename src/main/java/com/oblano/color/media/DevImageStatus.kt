/*
 * Image engine state; its defaults describe a disabled, unavailable engine with no configured keys
 * and zero credits.
 */
package com.oblano.color.media

data class DevImageStatus(
    val enabled: Boolean = false,
    val available: Boolean = false,
    val displayName: String = "OblaNo 开发者生图引擎",
    val model: String = "",
    val defaultSize: String = "1024x1024",
    val configuredKeyCount: Int = 0,
    val remainingCredits: Int = 0,
    val totalGranted: Int = 0,
    val totalUsed: Int = 0
)
