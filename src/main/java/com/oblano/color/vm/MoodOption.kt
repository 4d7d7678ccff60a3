package com.oblano.color.vm

/** A single mood choice. */
data class MoodOption(
    /** Emoji for the mood. */
    val emoji: String,
    /** Display label. */
    val label: String,
    /** Prompt text for the mood. */
    val prompt: String,
)
