package com.oblano.color.ui

/**
 * storageValue strings are persisted. Renaming one makes existing saved choices fall back to
 * MIST_BLUE.
 */
enum class ThemeMode(val storageValue: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark"),
    MIST_BLUE("mist_blue");

    companion object {
        // Unknown or missing stored values fall back to MIST_BLUE.
        fun fromStorage(value: String?): ThemeMode = entries.firstOrNull { it.storageValue == value }
            ?: MIST_BLUE
    }
}
