package com.oblano.color.data

import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Avatar and sticker bitmaps decoded from companion files, kept like GalleryThumbnails. */
object CompanionBitmapCache {
    // Bitmap cache limited by allocated bytes (16 MiB)
    private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }
    private val imageBitmapCache = LruCache<String, ImageBitmap>(120)

    fun getImageBitmap(key: String): ImageBitmap? {
        imageBitmapCache[key]?.let { return it }
        val bmp = cache[key] ?: return null
        return bmp.asImageBitmap().also { imageBitmapCache.put(key, it) }
    }

    fun put(key: String, bmp: Bitmap) {
        cache.put(key, bmp)
        imageBitmapCache.put(key, bmp.asImageBitmap())
    }

    /** Drops every entry decoded from path, whatever size or suffix its key adds. */
    fun evict(path: String) {
        cache.snapshot().keys.filter { it.startsWith(path) }.forEach(cache::remove)
        imageBitmapCache.snapshot().keys.filter { it.startsWith(path) }.forEach(imageBitmapCache::remove)
    }
}
