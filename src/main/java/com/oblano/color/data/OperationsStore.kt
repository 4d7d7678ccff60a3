/*
 * Records local state in one private SharedPreferences file: which announcements were dismissed,
 * which urgent notices were already shown automatically, and one skipped version key. Each getter
 * reads the file on every call. Each update copies the stored set, adds the key, trims it and
 * writes it back with apply, which commits asynchronously.
 */
package com.oblano.color.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 记录用户本机的运营状态（已关闭的公告、跳过的版本）。
 */
object OperationsStore {
    private const val FILE = "oblano_operations"
    private const val KEY_DISMISSED_ANN = "dismissed_announcements"
    private const val KEY_SKIPPED_VERSION = "skipped_version_key"
    /** 已自动弹出过的紧急提示 key。 */
    private const val KEY_AUTO_SHOWN_URGENT = "auto_shown_urgent"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun dismissedAnnouncements(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_DISMISSED_ANN, emptySet())?.toSet() ?: emptySet()

    fun dismissAnnouncement(context: Context, dismissKey: String) {
        val next = dismissedAnnouncements(context).toMutableSet()
        next.add(dismissKey)
        // The set is capped at 100 keys: takeLast keeps whichever 100 come last in the set's
        // iteration order, so with 101 keys one is dropped.
        val trimmed = if (next.size > 100) next.toList().takeLast(100).toSet() else next
        prefs(context).edit().putStringSet(KEY_DISMISSED_ANN, trimmed).apply()
    }

    fun hasAutoShownUrgent(context: Context, dismissKey: String): Boolean =
        prefs(context).getStringSet(KEY_AUTO_SHOWN_URGENT, emptySet())?.contains(dismissKey) == true

    fun markAutoShownUrgent(context: Context, dismissKey: String) {
        val next = prefs(context).getStringSet(KEY_AUTO_SHOWN_URGENT, emptySet())
            ?.toMutableSet() ?: mutableSetOf()
        next.add(dismissKey)
        // Same trimming, capped at 60 keys.
        val trimmed = if (next.size > 60) next.toList().takeLast(60).toSet() else next
        prefs(context).edit().putStringSet(KEY_AUTO_SHOWN_URGENT, trimmed).apply()
    }

    /**
     * Returns an empty string when no version was skipped.
     */
    fun skippedVersionKey(context: Context): String =
        prefs(context).getString(KEY_SKIPPED_VERSION, "") ?: ""

    fun skipVersionKey(context: Context, skipKey: String) {
        prefs(context).edit().putString(KEY_SKIPPED_VERSION, skipKey).apply()
    }
}
