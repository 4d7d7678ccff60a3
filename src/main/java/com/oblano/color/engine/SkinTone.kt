/*
 * Classifies a 0–1 RGB colour as skin by quick luminance and channel-order rejections, then fixed
 * windows on its BT.601 Cb and Cr on a 0–255 scale.
 */
package com.oblano.color.engine

object SkinTone {
    fun isSkin(red: Double, green: Double, blue: Double): Boolean {
        val luminance = 0.299 * red + 0.587 * green + 0.114 * blue
        if (luminance < 0.12 || luminance > 0.94) return false
        if (red < 0.20 || red < green || green < 0.95 * blue) return false
        val cb = 128.0 - 0.168736 * red * 255.0 - 0.331264 * green * 255.0 + 0.5 * blue * 255.0
        val cr = 0.5 * red * 255.0 + 128.0 - 0.418688 * green * 255.0 - 0.081312 * blue * 255.0
        return cb in 78.0..126.0 && cr in 134.0..176.0
    }
}
