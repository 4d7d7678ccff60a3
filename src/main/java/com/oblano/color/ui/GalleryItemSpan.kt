/*
 * Adapts a per-Uri span lambda to the lazy grid's index-based span signature by looking up each
 * index in items.
 */
package com.oblano.color.ui

import android.net.Uri
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GalleryItemSpan(
    val span: (LazyGridItemSpanScope, Uri) -> GridItemSpan,
    val items: List<Uri>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
