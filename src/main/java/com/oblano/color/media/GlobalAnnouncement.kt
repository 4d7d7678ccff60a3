/*
 * Holds one announcement's content, flags and timestamps.
 */
package com.oblano.color.media

data class GlobalAnnouncement(
    val id: String,
    val title: String,
    val content: String,
    val level: String,
    val active: Boolean,
    val pinned: Boolean,
    val expiresAt: Long,
    val createdAt: Long,
    val updatedAt: Long
) {
    /**
     * Joins id and updatedAt, e.g. "a1_500", so a later update yields a new key.
     */
    val dismissKey: String get() = "${id}_${updatedAt}"
}
