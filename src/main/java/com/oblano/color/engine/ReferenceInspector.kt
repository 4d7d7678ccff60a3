/*
 * Screens a set of reference bitmaps for quality problems and packages the findings into a
 * ReferenceReview. Each image is sampled on a fixed 64x64 grid. The samples feed a SHA-256
 * fingerprint for duplicate detection and a sorted luma array for brightness and contrast checks.
 */
package com.oblano.color.engine

import android.graphics.Bitmap
import android.graphics.Color
import java.nio.ByteBuffer
import java.security.MessageDigest

object ReferenceInspector {
    fun inspect(
        images: List<Bitmap>,
        positions: List<Int> = images.indices.map { it + 1 },
        unreadable: List<Int> = emptyList(),
        scenes: Map<String, Int> = emptyMap()
    ): ReferenceReview {
        // Requires one position per image and between 1 and 15 readable images.
        require(images.size == positions.size && images.size in 1 until 16) { "参考数量无效" }
        // Readable positions and unreadable indices must be distinct, even across the two lists.
        require((positions + unreadable).distinct().size == positions.size + unreadable.size) { "参考索引重复" }
        val duplicates = mutableListOf<Pair<Int, Int>>()
        val bright = mutableListOf<Int>()
        val dark = mutableListOf<Int>()
        val flat = mutableListOf<Int>()
        val seen = mutableMapOf<String, Int>()
        images.forEachIndexed { index, bitmap ->
            val position = positions[index]
            val sha = MessageDigest.getInstance("SHA-256")
            // Hashing width and height first means identical samples from bitmaps of different
            // sizes still give different digests.
            sha.update(ByteBuffer.allocate(8).putInt(bitmap.width).putInt(bitmap.height).array())
            val luma = FloatArray(64 * 64)
            var brightSamples = 0
            var darkSamples = 0
            for (y in 0 until 64) for (x in 0 until 64) {
                // Samples each grid cell at its centre. For width 100, x=0 maps to 0.78, which
                // truncates to 0. The cap keeps the index inside the bitmap.
                val sx = ((x + .5f) * bitmap.width / 64f).toInt().coerceAtMost(bitmap.width - 1)
                val sy = ((y + .5f) * bitmap.height / 64f).toInt().coerceAtMost(bitmap.height - 1)
                val p = bitmap.getPixel(sx, sy)
                val r = Color.red(p); val g = Color.green(p); val b = Color.blue(p)
                sha.update(r.toByte()); sha.update(g.toByte()); sha.update(b.toByte())
                // Luma uses the Rec. 709 weights on 0..255 channels, scaled to 0..1.
                luma[y * 64 + x] = (.2126f * r + .7152f * g + .0722f * b) / 255f
                if (minOf(r, g, b) >= 250) brightSamples++
                if (maxOf(r, g, b) <= 8) darkSamples++
            }
            val digest = sha.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
            // putIfAbsent returns the earlier position when the digest was already seen, so each
            // pair is recorded as (earlier, current).
            seen.putIfAbsent(digest, position)?.let { duplicates += it to position }
            // Sorting lets percentiles be read by index, for example luma[2048] is the median.
            luma.sort()
            // Flags the image when more than 1024 of the 4096 samples have every channel at 250 or
            // above.
            if (brightSamples / 4096f > .25f) bright += position
            // An image counts as dark if over 35% of samples are near-black or its median luma is
            // below 0.10.
            if (darkSamples / 4096f > .35f || luma[2048] < .10f) dark += position
            // Compares the 95th and 5th percentile luma values, at indices 3891 and 204. A spread
            // under 0.08 marks the image as flat.
            if (luma[(luma.size * .95).toInt()] - luma[(luma.size * .05).toInt()] < .08f) flat += position
        }
        // selectedCount includes unreadable images. Scenes with a count of zero or less are
        // dropped.
        return ReferenceReview(images.size + unreadable.size, images.size, duplicates, bright, dark, flat, unreadable, scenes.filterValues { it > 0 })
    }
}
