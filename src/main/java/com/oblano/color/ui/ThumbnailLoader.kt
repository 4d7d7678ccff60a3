package com.oblano.color.ui

import android.content.Context
import android.net.Uri
import android.util.Size

import androidx.compose.ui.graphics.ImageBitmap

// Loads a 256x256 thumbnail for the gallery, caches it under the key and
// returns the cached image; a failed load falls back to whatever is cached.
internal suspend fun loadThumbnail(
    key: String,
    context: Context,
    uri: Uri
): ImageBitmap? {
    // Any exception from the resolver becomes null, so an unreadable or missing URI falls back to
    // the cached entry.
    val bmp = runCatching {
        context.contentResolver.loadThumbnail(uri, Size(256, 256), null)
    }.getOrNull()
    if (bmp != null) GalleryThumbnails.put(key, bmp)
    return GalleryThumbnails.getImageBitmap(key)
}
