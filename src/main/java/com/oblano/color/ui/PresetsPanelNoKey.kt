package com.oblano.color.ui

@Suppress("NOTHING_TO_INLINE")
internal object PresetsPanelNoKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(p1: Any?) = null
}
