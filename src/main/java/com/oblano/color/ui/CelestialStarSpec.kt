package com.oblano.color.ui

/** 单颗星参数。 */
private data class CelestialStarSpec(
    val xFrac: Float,
    val yFrac: Float,
    val radiusDp: Float,
    val twinklePeriodSec: Float,
    val phaseRad: Float,
    val tier: Int,
    val colorIndex: Int,
)
