/*
 * Immutable value holder for one quick feedback preset, compared by all fields.
 */
package com.oblano.color.ui

data class FeedbackQuickPreset(
    val id: String,
    val icon: String,
    val label: String,
    val badge: String,
    val template: String
)
