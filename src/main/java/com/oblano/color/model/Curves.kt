/*
 * Holds one tone curve for RGB together and one for each colour channel. A new value is produced
 * by replacing one channel's point list, and the enum selects which list is read or replaced.
 */
package com.oblano.color.model

/** 曲线编辑按 RGB 主曲线和逐通道曲线分别保存。 */
data class Curves(
    val master: List<CurvePoint> = IDENTITY,
    val red: List<CurvePoint> = IDENTITY,
    val green: List<CurvePoint> = IDENTITY,
    val blue: List<CurvePoint> = IDENTITY,
) {
    /**
     * Compares whole lists, so a curve with an extra point on the diagonal does not count as
     * identity.
     */
    val isIdentity: Boolean get() = master == IDENTITY && red == IDENTITY && green == IDENTITY && blue == IDENTITY

    fun channel(channel: Channel): List<CurvePoint> = when (channel) {
        Channel.Master -> master
        Channel.Red -> red
        Channel.Green -> green
        Channel.Blue -> blue
    }

    /**
     * Returns a changed copy and leaves this instance unchanged.
     */
    fun withChannel(channel: Channel, points: List<CurvePoint>): Curves = when (channel) {
        Channel.Master -> copy(master = points)
        Channel.Red -> copy(red = points)
        Channel.Green -> copy(green = points)
        Channel.Blue -> copy(blue = points)
    }

    enum class Channel(val label: String) { Master("RGB"), Red("R"), Green("G"), Blue("B") }

    companion object {
        val IDENTITY = listOf(CurvePoint(0f, 0f), CurvePoint(1f, 1f))
    }
}
