// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (not served anywhere):
// only fromBitmap, which FaceLocator calls.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(private val bitmap: Bitmap, private val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
