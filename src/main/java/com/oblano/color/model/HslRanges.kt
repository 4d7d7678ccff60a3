/*
 * Gives the eight hue bands' labels and center hues, plus a list of zero-offset bands.
 */
package com.oblano.color.model

/** HSL 八通道的标签与色相中心（度）。 */
object HslRanges {
    const val COUNT = 8

    val LABELS = listOf("红", "橙", "黄", "绿", "青", "蓝", "紫", "洋红")

    val CENTERS = floatArrayOf(0f, 32f, 60f, 120f, 180f, 240f, 270f, 305f)

    fun identity() = List(COUNT) { HslBand() }
}
