package com.oblano.color.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color tokens. Each token reads the current palette from [LocalOblaNoPalette],
 * so every composable that references `Palette.background` re-resolves the value
 * during recomposition.
 *
 * Tokens are @Composable getter properties (not constants), so they can only be
 * read from composable code.
 */
object Palette {
    /**
     * Each read resolves against the nearest provider of LocalOblaNoPalette above the caller, so
     * a subtree that provides its own palette gets different values from the same token.
     */
    val background: Color @Composable get() = LocalOblaNoPalette.current.background
    val backgroundDeep: Color @Composable get() = LocalOblaNoPalette.current.backgroundDeep
    val surface: Color @Composable get() = LocalOblaNoPalette.current.surface
    val surfaceHigh: Color @Composable get() = LocalOblaNoPalette.current.surfaceHigh
    val surfaceSunken: Color @Composable get() = LocalOblaNoPalette.current.surfaceSunken
    val surfaceRaised: Color @Composable get() = LocalOblaNoPalette.current.surfaceRaised
    val divider: Color @Composable get() = LocalOblaNoPalette.current.divider

    val accent: Color @Composable get() = LocalOblaNoPalette.current.accent
    val accentDim: Color @Composable get() = LocalOblaNoPalette.current.accentDim
    val onAccent: Color @Composable get() = LocalOblaNoPalette.current.onAccent

    val textPrimary: Color @Composable get() = LocalOblaNoPalette.current.textPrimary
    val textSecondary: Color @Composable get() = LocalOblaNoPalette.current.textSecondary
    val textTertiary: Color @Composable get() = LocalOblaNoPalette.current.textTertiary

    val error: Color @Composable get() = LocalOblaNoPalette.current.error

    val cardBorder: Color @Composable get() = LocalOblaNoPalette.current.cardBorder

    val scrim: Color @Composable get() = LocalOblaNoPalette.current.scrim

    // Semantic state colors
    val success: Color @Composable get() = LocalOblaNoPalette.current.success
    val warning: Color @Composable get() = LocalOblaNoPalette.current.warning
    val danger: Color @Composable get() = LocalOblaNoPalette.current.danger
    val dangerBg: Color @Composable get() = LocalOblaNoPalette.current.dangerBg

    val mint: Color @Composable get() = LocalOblaNoPalette.current.mint
    val sky: Color @Composable get() = LocalOblaNoPalette.current.sky
    val blush: Color @Composable get() = LocalOblaNoPalette.current.blush
    val lilac: Color @Composable get() = LocalOblaNoPalette.current.lilac

    /**
     * Draw lambdas and other non-composable callbacks cannot call these getters. Read the token
     * into a local inside composable scope and capture that local instead.
     */
    val gradientStart: Color @Composable get() = LocalOblaNoPalette.current.gradientStart
    val gradientEnd: Color @Composable get() = LocalOblaNoPalette.current.gradientEnd
    val glowMint: Color @Composable get() = LocalOblaNoPalette.current.glowMint
    val glowSky: Color @Composable get() = LocalOblaNoPalette.current.glowSky
    val glowBlush: Color @Composable get() = LocalOblaNoPalette.current.glowBlush

    val canvas: Color @Composable get() = LocalOblaNoPalette.current.canvas
    val backdropMid: Color @Composable get() = LocalOblaNoPalette.current.backdropMid
    val backdropBottom: Color @Composable get() = LocalOblaNoPalette.current.backdropBottom
    /**
     * Unlike the tokens around it, this is a flag rather than a color. It comes from the same
     * palette object, so it switches together with the colors whenever a different palette is
     * provided.
     */
    val isMistGradient: Boolean @Composable get() = LocalOblaNoPalette.current.isMistGradient

    // Streamer color of the active palette.
    val streamerColor: Color @Composable get() = LocalOblaNoPalette.current.streamerColor

    // Aurora colors of the active palette: `auroraColor` is the primary one,
    // `auroraSecondaryColor` its companion.
    val auroraColor: Color @Composable get() = LocalOblaNoPalette.current.auroraColor
    val auroraSecondaryColor: Color @Composable get() = LocalOblaNoPalette.current.auroraSecondaryColor
}
