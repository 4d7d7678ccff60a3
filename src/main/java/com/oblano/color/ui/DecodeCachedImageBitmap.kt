/*
 * Does the same downsampled decode and cache put as decodeCachedBitmap, but returns
 * CompanionBitmapCache's ImageBitmap for cacheKey; any exception yields null.
 */
package com.oblano.color.ui

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap

import com.oblano.color.data.CompanionBitmapCache

internal fun decodeCachedImageBitmap(path: String, maxDimension: Int, cacheKey: String): ImageBitmap? {
    return runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sampleSize = 1
        val largestSide = maxOf(bounds.outWidth, bounds.outHeight)
        // Double the sample size until the larger side fits within maxDimension
        while (largestSide / sampleSize > maxDimension) sampleSize *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?.also { decoded -> CompanionBitmapCache.put(cacheKey, decoded) }
        // This lookup runs even when decoding returned null, so the result then depends only on
        // what the cache already holds.
        CompanionBitmapCache.getImageBitmap(cacheKey)
    }.getOrNull()
}
