package com.oblano.color.ui

import androidx.compose.ui.graphics.Color

/** 冠盖枫叶参数。 */
private data class CanopyMapleLeafSpec(
    val xFrac: Float,
    val yFrac: Float,
    val sizeDp: Float,
    val angleDeg: Float,
    val phaseRad: Float,
    val colorInner: Color,
    val colorOuter: Color,
)
