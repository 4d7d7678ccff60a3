package com.oblano.color.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color tokens. Each token reads the current palette from [LocalOblaNoPalette],
 * so every composable that references `Palette.Background` re-resolves the value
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
    val Background: Color @Composable get() = LocalOblaNoPalette.current.background
    val BackgroundDeep: Color @Composable get() = LocalOblaNoPalette.current.backgroundDeep
    val Surface: Color @Composable get() = LocalOblaNoPalette.current.surface
    val SurfaceHigh: Color @Composable get() = LocalOblaNoPalette.current.surfaceHigh
    val SurfaceSunken: Color @Composable get() = LocalOblaNoPalette.current.surfaceSunken
    val Divider: Color @Composable get() = LocalOblaNoPalette.current.divider

    val Accent: Color @Composable get() = LocalOblaNoPalette.current.accent
    val AccentDim: Color @Composable get() = LocalOblaNoPalette.current.accentDim
    val OnAccent: Color @Composable get() = LocalOblaNoPalette.current.onAccent

    val TextPrimary: Color @Composable get() = LocalOblaNoPalette.current.textPrimary
    val TextSecondary: Color @Composable get() = LocalOblaNoPalette.current.textSecondary
    val TextTertiary: Color @Composable get() = LocalOblaNoPalette.current.textTertiary

    val Error: Color @Composable get() = LocalOblaNoPalette.current.error

    val CardBorder: Color @Composable get() = LocalOblaNoPalette.current.cardBorder

    val Scrim: Color @Composable get() = LocalOblaNoPalette.current.scrim

    // Semantic state colors
    val Success: Color @Composable get() = LocalOblaNoPalette.current.success
    val Warning: Color @Composable get() = LocalOblaNoPalette.current.warning
    val Danger: Color @Composable get() = LocalOblaNoPalette.current.danger
    val DangerBg: Color @Composable get() = LocalOblaNoPalette.current.dangerBg

    val Mint: Color @Composable get() = LocalOblaNoPalette.current.mint
    val Sky: Color @Composable get() = LocalOblaNoPalette.current.sky
    val Blush: Color @Composable get() = LocalOblaNoPalette.current.blush
    val Lilac: Color @Composable get() = LocalOblaNoPalette.current.lilac

    /**
     * Draw lambdas and other non-composable callbacks cannot call these getters. Read the token
     * into a local inside composable scope and capture that local instead.
     */
    val GradientStart: Color @Composable get() = LocalOblaNoPalette.current.gradientStart
    val GradientEnd: Color @Composable get() = LocalOblaNoPalette.current.gradientEnd
    val GlowMint: Color @Composable get() = LocalOblaNoPalette.current.glowMint
    val GlowSky: Color @Composable get() = LocalOblaNoPalette.current.glowSky
    val GlowBlush: Color @Composable get() = LocalOblaNoPalette.current.glowBlush

    val Canvas: Color @Composable get() = LocalOblaNoPalette.current.canvas
    val BackdropMid: Color @Composable get() = LocalOblaNoPalette.current.backdropMid
    val BackdropBottom: Color @Composable get() = LocalOblaNoPalette.current.backdropBottom
    /**
     * Unlike the tokens around it, this is a flag rather than a color. It comes from the same
     * palette object, so it switches together with the colors whenever a different palette is
     * provided.
     */
    val IsMistGradient: Boolean @Composable get() = LocalOblaNoPalette.current.isMistGradient

    // Streamer color of the active palette.
    val StreamerColor: Color @Composable get() = LocalOblaNoPalette.current.streamerColor

    // Aurora colors of the active palette: `AuroraColor` is the primary one,
    // `AuroraSecondaryColor` its companion.
    val AuroraColor: Color @Composable get() = LocalOblaNoPalette.current.auroraColor
    val AuroraSecondaryColor: Color @Composable get() = LocalOblaNoPalette.current.auroraSecondaryColor

    // Lowercase tokens, the form the screens read (JVM names apart from the capitalised ones).
    @get:JvmName("accentToken") val accent: Color @Composable get() = LocalOblaNoPalette.current.accent
    @get:JvmName("textPrimaryToken") val textPrimary: Color @Composable get() = LocalOblaNoPalette.current.textPrimary
    @get:JvmName("textSecondaryToken") val textSecondary: Color @Composable get() = LocalOblaNoPalette.current.textSecondary
    @get:JvmName("textTertiaryToken") val textTertiary: Color @Composable get() = LocalOblaNoPalette.current.textTertiary
    @get:JvmName("surfaceToken") val surface: Color @Composable get() = LocalOblaNoPalette.current.surface
    @get:JvmName("surfaceHighToken") val surfaceHigh: Color @Composable get() = LocalOblaNoPalette.current.surfaceHigh
    @get:JvmName("surfaceSunkenToken") val surfaceSunken: Color @Composable get() = LocalOblaNoPalette.current.surfaceSunken
    @get:JvmName("surfaceRaisedToken") val surfaceRaised: Color @Composable get() = LocalOblaNoPalette.current.surfaceRaised
    @get:JvmName("backgroundDeepToken") val backgroundDeep: Color @Composable get() = LocalOblaNoPalette.current.backgroundDeep
    @get:JvmName("dividerToken") val divider: Color @Composable get() = LocalOblaNoPalette.current.divider
    @get:JvmName("cardBorderToken") val cardBorder: Color @Composable get() = LocalOblaNoPalette.current.cardBorder
    @get:JvmName("dangerToken") val danger: Color @Composable get() = LocalOblaNoPalette.current.danger
    @get:JvmName("successToken") val success: Color @Composable get() = LocalOblaNoPalette.current.success
    @get:JvmName("warningToken") val warning: Color @Composable get() = LocalOblaNoPalette.current.warning
    @get:JvmName("mintToken") val mint: Color @Composable get() = LocalOblaNoPalette.current.mint
    @get:JvmName("skyToken") val sky: Color @Composable get() = LocalOblaNoPalette.current.sky
    @get:JvmName("blushToken") val blush: Color @Composable get() = LocalOblaNoPalette.current.blush
    @get:JvmName("lilacToken") val lilac: Color @Composable get() = LocalOblaNoPalette.current.lilac
    @get:JvmName("gradientStartToken") val gradientStart: Color @Composable get() = LocalOblaNoPalette.current.gradientStart
    @get:JvmName("gradientEndToken") val gradientEnd: Color @Composable get() = LocalOblaNoPalette.current.gradientEnd
    @get:JvmName("streamerColorToken") val streamerColor: Color @Composable get() = LocalOblaNoPalette.current.streamerColor
    @get:JvmName("isMistGradientToken") val isMistGradient: Boolean @Composable get() = LocalOblaNoPalette.current.isMistGradient
}
