/*
 * Builds the app's look from a ThemeMode. Three fixed OblaNoPalette values are defined, and
 * OblaNoTheme picks one for the mode. OblaNoTheme also derives a Material color scheme from that
 * palette. It publishes the palette through LocalOblaNoPalette and wraps content in MaterialTheme
 * with adjusted typography. Content can then read the custom palette and the Material scheme, and
 * the two always come from the same palette.
 */
package com.oblano.color.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The light palette, chosen for LIGHT and for SYSTEM when darkTheme is false. It feeds
 * lightColorScheme. It omits backdropMid, backdropBottom and isMistGradient, so those take the
 * constructor's defaults.
 */
val MistLight = OblaNoPalette(
    background = Color(0xFFF8F9FC),
    backgroundDeep = Color(0xFFEFF1F7),
    surface = Color(0xFFFFFFFF),
    surfaceHigh = Color(0xFFF4F6FA),
    divider = Color(0xFFE6E9F2),
    accent = Color(0xFFEA7317),
    accentDim = Color(0xFFFD9843),
    onAccent = Color(0xFFFFFFFF),
    textPrimary = Color(0xFF0F1419),
    textSecondary = Color(0xFF3F4855),
    textTertiary = Color(0xFF7B8396),
    danger = Color(0xFFDC2626),
    cardBorder = Color(0xFFF2C49B),
    scrim = Color(0xFF0C1222),
    surfaceRaised = Color(0xFFF0F2F8),
    success = Color(0xFF10B981),
    warning = Color(0xFFF59E0B),
    error = Color(0xFFDC2626),
    dangerBg = Color(0xFFFEF2F2),
    mint = Color(0xFF14B8A6),
    sky = Color(0xFF0EA5E9),
    blush = Color(0xFFF43F5E),
    lilac = Color(0xFF7C3AED),
    auroraColor = Color(0xFFEA7317),
    auroraSecondaryColor = Color(0xFFDC2626),
    glowMint = Color(0xFFE8FAF7),
    glowSky = Color(0xFFE7F5FF),
    glowBlush = Color(0xFFFEF0F3),
    canvas = Color(0xFFEFF1F7),
    surfaceSunken = Color(0xFFECEFF6),
    gradientStart = Color(0xFFEA580C),
    streamerColor = Color(0xFFF59E0B),
    gradientEnd = Color(0xFFF59E0B)
)

/**
 * The only palette that reaches darkColorScheme: DARK always picks it, and SYSTEM picks it when
 * darkTheme is true. It is also the fallback value of LocalOblaNoPalette. Like MistLight, it
 * leaves the backdrop fields and isMistGradient at their defaults.
 */
val MistDark = OblaNoPalette(
    background = Color(0xFF0B0C10),
    backgroundDeep = Color(0xFF06070A),
    surface = Color(0xFF16171D),
    surfaceHigh = Color(0xFF1E1F28),
    divider = Color(0xFF25262F),
    accent = Color(0xFFFFA726),
    accentDim = Color(0xFF936418),
    onAccent = Color(0xFF0B0C10),
    textPrimary = Color(0xFFF8F8FA),
    textSecondary = Color(0xFFA8ABB8),
    textTertiary = Color(0xFF62646F),
    danger = Color(0xFFFF6B7A),
    cardBorder = Color(0xFF252732),
    scrim = Color(0xFF000000),
    surfaceRaised = Color(0xFF0F1016),
    success = Color(0xFF4ADE80),
    warning = Color(0xFFFFA726),
    error = Color(0xFFFF6B7A),
    dangerBg = Color(0xFF2D1619),
    mint = Color(0xFF4ADE80),
    sky = Color(0xFF60A5FA),
    blush = Color(0xFFFB7185),
    lilac = Color(0xFFA78BFA),
    auroraColor = Color(0xFFFFA726),
    auroraSecondaryColor = Color(0xFFFF6B7A),
    glowMint = Color(0xFF0F2922),
    glowSky = Color(0xFF152030),
    glowBlush = Color(0xFF2D1B18),
    canvas = Color(0xFF06070A),
    surfaceSunken = Color(0xFF07080B),
    gradientStart = Color(0xFFFFFFFF),
    streamerColor = Color(0xFF38BDF8),
    gradientEnd = Color(0xFFEFF4FF)
)

/**
 * Only this palette sets isMistGradient to true. surface, surfaceHigh and surfaceRaised have alpha
 * below 0xFF (0xE8 is about 91% opacity), so whatever lies behind them shows through.
 */
val MistBlue = OblaNoPalette(
    background = Color(0xFFD4E9FF),
    backgroundDeep = Color(0xFFC2DDFF),
    surface = Color(0xE8FFFFFF),
    surfaceHigh = Color(0xF0EEF6FF),
    divider = Color(0xFFC7DFF8),
    accent = Color(0xFF1D6FE8),
    accentDim = Color(0xFF60A5FA),
    onAccent = Color(0xFFFFFFFF),
    textPrimary = Color(0xFF0C1E35),
    textSecondary = Color(0xFF365170),
    textTertiary = Color(0xFF6883A3),
    danger = Color(0xFFE11D48),
    cardBorder = Color(0xFF88BAF2),
    scrim = Color(0xFF0A192F),
    surfaceRaised = Color(0xD8DCEEFF),
    success = Color(0xFF0D9488),
    warning = Color(0xFF0284C7),
    error = Color(0xFFE11D48),
    dangerBg = Color(0xFFFFE4E6),
    mint = Color(0xFF0D9488),
    sky = Color(0xFF0284C7),
    blush = Color(0xFFE11D48),
    lilac = Color(0xFF4F46E5),
    auroraColor = Color(0xFF2B86FF),
    auroraSecondaryColor = Color(0xFF5B54FA),
    glowMint = Color(0xFF99F6E4),
    glowSky = Color(0xFF7DD3FC),
    glowBlush = Color(0xFFC7D2FE),
    canvas = Color(0xFFC2DDFF),
    surfaceSunken = Color(0xFFD2E6FA),
    backdropMid = Color(0xFFE6F2FF),
    backdropBottom = Color(0xFFEAEFFF),
    isMistGradient = true,
    gradientStart = Color(0xFF0842BA),
    streamerColor = Color(0xFF0284C7),
    gradientEnd = Color(0xFF38BDF8)
)

/**
 * Used only when no OblaNoTheme sits above the reader. Being static, a new palette recomposes
 * the whole provided subtree instead of tracking individual reads.
 */
val LocalOblaNoPalette = staticCompositionLocalOf { MistDark }

/**
 * Example: mode = SYSTEM with darkTheme = true gives MistDark plus darkColorScheme, while mode =
 * MIST_BLUE gives MistBlue plus lightColorScheme whatever darkTheme is. With no arguments, mode is
 * DARK, so the system setting is ignored unless SYSTEM is passed.
 */
@Composable
fun OblaNoTheme(
    mode: ThemeMode = ThemeMode.DARK,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // This choice and the palette choice below are separate exhaustive whens over ThemeMode, so a
    // new enum entry fails to compile until both handle it. The two must agree, or a light palette
    // would be fed into darkColorScheme or the reverse.
    val effectiveDark = when (mode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        // MistBlue counts as light, so its colors go through lightColorScheme.
        ThemeMode.MIST_BLUE -> false
        // darkTheme is read only here and in the SYSTEM palette branch. For every other mode the
        // parameter has no effect.
        ThemeMode.SYSTEM -> darkTheme
    }
    val palette = when (mode) {
        ThemeMode.LIGHT -> MistLight
        ThemeMode.DARK -> MistDark
        ThemeMode.MIST_BLUE -> MistBlue
        ThemeMode.SYSTEM -> if (darkTheme) MistDark else MistLight
    }

    // Roles not passed here keep the defaults of whichever builder runs, so they do not follow the
    // palette.
    val colors = if (effectiveDark) {
        darkColorScheme(
            primary = palette.accent,
            onPrimary = palette.onAccent,
            primaryContainer = palette.surfaceHigh,
            onPrimaryContainer = palette.textPrimary,
            secondary = palette.sky,
            onSecondary = palette.textPrimary,
            background = palette.background,
            surface = palette.surface,
            onBackground = palette.textPrimary,
            onSurface = palette.textPrimary,
            surfaceVariant = palette.surfaceHigh,
            onSurfaceVariant = palette.textSecondary,
            outline = palette.divider,
            scrim = palette.scrim,
            error = palette.danger
        )
    } else {
        // Unlike the dark branch, primaryContainer, onPrimaryContainer and onSecondary are fixed
        // constants here. MistLight and MistBlue therefore share those three roles, and
        // palette.surfaceHigh only reaches surfaceVariant.
        lightColorScheme(
            primary = palette.accent,
            onPrimary = palette.onAccent,
            primaryContainer = Color(0xFFFFF2E6),
            onPrimaryContainer = Color(0xFF7C2D12),
            secondary = palette.sky,
            onSecondary = Color.White,
            background = palette.background,
            surface = palette.surface,
            onBackground = palette.textPrimary,
            onSurface = palette.textPrimary,
            surfaceVariant = palette.surfaceHigh,
            onSurfaceVariant = palette.textSecondary,
            outline = palette.divider,
            scrim = palette.scrim,
            error = palette.danger
        )
    }
    // The palette is provided outside MaterialTheme so content can read both LocalOblaNoPalette
    // and the Material scheme.
    CompositionLocalProvider(LocalOblaNoPalette provides palette) {
        // MaterialTheme.typography is read before this MaterialTheme takes effect, so the copies
        // start from whatever an enclosing theme provides, or the library default. Only the seven
        // listed styles change weight, family or letter spacing; every other style passes through
        // unchanged.
        MaterialTheme(
            colorScheme = colors,
            typography = MaterialTheme.typography.copy(
                displayLarge = MaterialTheme.typography.displayLarge.copy(
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-0.5).sp
                ),
                headlineMedium = MaterialTheme.typography.headlineMedium.copy(
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif
                ),
                titleLarge = MaterialTheme.typography.titleLarge.copy(
                    fontWeight = FontWeight.Bold
                ),
                titleMedium = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.sp
                ),
                bodyMedium = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = FontWeight.Normal
                ),
                labelMedium = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.SemiBold
                ),
                labelSmall = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Normal,
                    letterSpacing = 0.1.sp
                )
            ),
            content = content
        )
    }
}
