/*
 * Persists the chosen ThemeMode in a private SharedPreferences file as its storageValue string.
 * Loading maps the string back through fromStorage, so a missing or unknown value becomes
 * MIST_BLUE.
 */
package com.oblano.color.ui

import android.content.Context

object ThemePreference {
    private const val FILE = "oblano_ui"
    private const val KEY = "theme_mode"

    fun load(context: Context): ThemeMode = ThemeMode.fromStorage(
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null)
    )

    fun save(context: Context, mode: ThemeMode) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, mode.storageValue)
            .apply()
    }
}
