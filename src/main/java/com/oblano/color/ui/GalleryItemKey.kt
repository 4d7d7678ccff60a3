/*
 * Turns a per-Uri key lambda into an index-based key function for a lazy grid.
 */
package com.oblano.color.ui

import android.net.Uri

internal class GalleryItemKey(val key: (Uri) -> Any, val items: List<Uri>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
