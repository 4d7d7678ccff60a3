/*
 * Holds every colour of one UI theme as an immutable value, and lets the backdrop and effect
 * colours fall back to other fields of the same palette.
 */
package com.oblano.color.ui

import androidx.compose.ui.graphics.Color

/**
 * Defaults are resolved at construction: auroraSecondaryColor takes auroraColor, which takes
 * accent. So copy(accent = x) leaves streamerColor and both aurora colours at the old accent
 * unless they are passed too.
 */
data class OblaNoPalette(
    val background: Color,
    val backgroundDeep: Color,
    val surface: Color,
    val surfaceHigh: Color,
    val divider: Color,
    val accent: Color,
    val accentDim: Color,
    val onAccent: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val error: Color,
    val cardBorder: Color,
    val scrim: Color,
    val surfaceSunken: Color,
    val surfaceRaised: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val dangerBg: Color,
    // Accent colours and gradient anchors
    val mint: Color,
    val sky: Color,
    val blush: Color,
    val lilac: Color,
    val gradientStart: Color,
    val gradientEnd: Color,
    val glowMint: Color,
    val glowSky: Color,
    val glowBlush: Color,
    val canvas: Color,
    // Backdrop gradient mid-tone and bottom anchor
    val backdropMid: Color = background,
    val backdropBottom: Color = backgroundDeep,
    val isMistGradient: Boolean = false,
    // Effect colours (default to accent)
    val streamerColor: Color = accent,
    val auroraColor: Color = accent,
    val auroraSecondaryColor: Color = auroraColor,
)
