/*
 * Turns a per-Uri content-type lambda into the index-based form a lazy grid expects.
 */
package com.oblano.color.ui

import android.net.Uri

private class GalleryItemContentType(
    val contentType: (Uri) -> Any?,
    val items: List<Uri>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
