/*
 * Maps a lazy-list index to a content type by passing the profile at that index to contentType.
 */
package com.oblano.color.ui

import com.oblano.color.model.StyleProfile

internal class PresetsPanelContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<StyleProfile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
