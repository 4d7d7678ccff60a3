package com.oblano.color.ui

internal object PresetsPanelNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(item: Any?) = null
}
