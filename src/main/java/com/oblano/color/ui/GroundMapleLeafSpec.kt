/*
 * Holds the values for one ground leaf: position fractions, size in dp, angle in degrees, two
 * colours and alpha.
 */
package com.oblano.color.ui

import androidx.compose.ui.graphics.Color

private data class GroundMapleLeafSpec(
    val xFrac: Float,
    val yFrac: Float,
    val sizeDp: Float,
    val angleDeg: Float,
    val colorInner: Color,
    val colorOuter: Color,
    val alpha: Float,
)
