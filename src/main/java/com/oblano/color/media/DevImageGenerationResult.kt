/*
 * Pairs the bitmaps from one generation with the credits remaining afterwards.
 */
package com.oblano.color.media

import android.graphics.Bitmap

data class DevImageGenerationResult(
    val bitmaps: List<Bitmap>,
    val remainingCredits: Int
)
