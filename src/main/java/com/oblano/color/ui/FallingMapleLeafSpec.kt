/*
 * Holds the fixed parameters of one falling maple leaf: times in seconds, positions as screen
 * fractions, sizes in dp.
 */
package com.oblano.color.ui

import androidx.compose.ui.graphics.Color

/**
 * Private, so only code in this file can create these specs.
 */
private data class FallingMapleLeafSpec(
    val phaseOffsetSec: Float,
    val flightSec: Float,
    val startXFrac: Float,
    val startYFrac: Float,
    val landXFrac: Float,
    val landYFrac: Float,
    val swayFreq: Float,
    val swayAmpDp: Float,
    val baseTiltDeg: Float,
    val tumbleAmpDeg: Float,
    val sizeDp: Float,
    val colorInner: Color,
    val colorOuter: Color,
)
