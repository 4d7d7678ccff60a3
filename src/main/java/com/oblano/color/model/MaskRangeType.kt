/*
 * Lists the two selection range types, each with a display label.
 */
package com.oblano.color.model

enum class MaskRangeType(val label: String) {
    Luminance("亮度"), Color("颜色")
}
