/*
 * Renders one lazy-grid cell by picking the Uri at the given index from items. The Uri is drawn as
 * a square thumbnail with 8 dp rounded corners. Tapping the cell passes that Uri to onSelect.
 */
package com.oblano.color.ui

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class GalleryItemContent(
    val items: List<Uri>,
    val onSelect: (Uri) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        // index must lie within items, or this throws.
        val uri = items[index]
        GalleryThumbnail(
            uri,
            modifier = Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp))
                .clickable { onSelect(uri) },
        )
    }
}
