/*
 * Decodes an image file, shrunk by a power of two so its larger side fits maxDimension. It stores
 * the bitmap in CompanionBitmapCache under cacheKey and returns it, or null on any exception.
 */
package com.oblano.color.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.oblano.color.data.CompanionBitmapCache

internal fun decodeCachedBitmap(path: String, maxDimension: Int, cacheKey: String): Bitmap? {
    return runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sampleSize = 1
        // Example: with 4000x3000 and maxDimension 1024, the loop goes 4000, 2000, 1000 and stops
        // at sampleSize 4.
        val largestSide = maxOf(bounds.outWidth, bounds.outHeight)
        // Double the sample size until the larger side fits within maxDimension
        while (largestSide / sampleSize > maxDimension) sampleSize *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?.also { decoded -> CompanionBitmapCache.put(cacheKey, decoded) }
    }.getOrNull()
}
