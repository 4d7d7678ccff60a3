package com.oblano.color.ui

import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** 草稿缩略图 LRU 缓存。 */
object DraftThumbnails {

    /**
     * Capacity counts bytes through sizeOf: 8 × 1024 × 1024 = 8,388,608 bytes of bitmap memory.
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
        // The wrapper goes with its bitmap, so no evicted bitmap stays reachable past the cap.
        override fun entryRemoved(evicted: Boolean, key: String, oldValue: Bitmap, newValue: Bitmap?) { imageBitmapCache.remove(key) }
    }

    /** 复用 ImageBitmap，避免重复调用 asImageBitmap() */
    private val imageBitmapCache = LruCache<String, ImageBitmap>(64)

    fun get(path: String): Bitmap? = cache.get(path)

    fun getImageBitmap(path: String): ImageBitmap? {
        // A wrapper is dropped when its bitmap leaves the byte cache, so a hit here wraps a cached bitmap.
        imageBitmapCache.get(path)?.let { return it }
        val bmp = cache.get(path)?.asImageBitmap() ?: return null
        imageBitmapCache.put(path, bmp)
        return bmp
    }

    fun put(path: String, bitmap: Bitmap) {
        cache.put(path, bitmap)
        imageBitmapCache.put(path, bitmap.asImageBitmap())
    }
}
