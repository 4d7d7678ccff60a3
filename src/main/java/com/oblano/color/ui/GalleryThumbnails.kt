/*
 * Caches gallery thumbnails twice under one key: raw bitmaps evicted by total byte size, and
 * Compose wrappers evicted by entry count; a lookup rebuilds a missing wrapper from a cached
 * bitmap.
 */
package com.oblano.color.ui

import android.graphics.Bitmap
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal object GalleryThumbnails {
    // Bitmap cache limited by allocated bytes (16 MiB)
    val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }
    /**
     * Counts entries rather than bytes, so a wrapper can remain here after its bitmap has left the
     * byte-limited cache.
     */
    val imageBitmapCache = LruCache<String, ImageBitmap>(120)

    fun getImageBitmap(key: String): ImageBitmap? {
        imageBitmapCache[key]?.let { return it }
        val bmp = cache[key] ?: return null
        return bmp.asImageBitmap().also { imageBitmapCache.put(key, it) }
    }

    fun put(key: String, bmp: Bitmap) {
        cache.put(key, bmp)
        imageBitmapCache.put(key, bmp.asImageBitmap())
    }
}
