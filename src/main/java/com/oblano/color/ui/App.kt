/*
 * Builds the app's root composable. It restores the saved theme mode and resolves it to a dark
 * flag, following the device only for SYSTEM. It wraps AppContent in OblaNoTheme and matches the
 * system bar icons to that flag. AppContent gets the current mode plus a callback that saves a new
 * choice and then updates the state.
 */
package com.oblano.color.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private const val SCREEN_HOME     = "home"
private const val SCREEN_EDITOR   = "editor"
private const val SCREEN_AI       = "ai"
private const val SCREEN_SUPPORT  = "support"
private const val SCREEN_STATS    = "stats"
private const val SCREEN_STORAGE  = "storage"
private const val SCREEN_DRAFTS   = "drafts"
private const val SCREEN_SETTINGS = "settings"
private const val SCREEN_GALLERY  = "gallery"
private const val SCREEN_STYLES   = "styles"

@Composable
fun AppRoot() {
    val context = LocalContext.current
    // 初回は「前回選んだテーマ」から復元。SYSTEM 選択時だけ端末設定に追従する。
    val themeModeState = remember { mutableStateOf(ThemePreference.load(context)) }
    val systemDark = isSystemInDarkTheme()
    // MIST_BLUE counts as light, so it gets dark bar icons, as LIGHT does.
    val darkTheme = when (themeModeState.value) {
        ThemeMode.SYSTEM -> systemDark
        ThemeMode.DARK   -> true
        ThemeMode.LIGHT, ThemeMode.MIST_BLUE -> false
    }
    OblaNoTheme(themeModeState.value, darkTheme) {
        // ステータス/ナビ領域のアイコン濃淡をテーマに合わせる（ライト: 濃アイコン / ダーク: 淡アイコン）
        val view = LocalView.current
        // The window lookup below casts the view's context to Activity, so it runs only outside
        // the editor preview.
        if (!view.isInEditMode) {
            // Runs after each successful recomposition, so the bar icons follow every theme
            // switch.
            SideEffect {
                val window = (view.context as Activity).window
                WindowCompat.getInsetsController(window, view).apply {
                    isAppearanceLightStatusBars = !darkTheme
                    isAppearanceLightNavigationBars = !darkTheme
                }
            }
        }
        AppContent(
            themeModeState.value,
            { mode ->
                ThemePreference.save(context, mode)
                themeModeState.value = mode
            },
        )
    }
}
