/*
 * Maps a lazy-list index to an item key by applying key to the profile at that index.
 */
package com.oblano.color.ui

import com.oblano.color.model.StyleProfile

internal class PresetsPanelKeyMapper(
    private val key: (StyleProfile) -> Any,
    private val items: List<StyleProfile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
