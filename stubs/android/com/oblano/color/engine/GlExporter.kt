// Stand-in for the app's GPU export renderer (offscreen EGL / OpenGL ES 3.0 grading pass).
// The host (Robolectric) has no OpenGL, so this hands back the decoded pixels unchanged.
package com.oblano.color.engine

import android.graphics.Bitmap
import com.oblano.color.model.EditParams
import com.oblano.color.model.LutProfile

object GlExporter {
    class Result(val bitmap: Bitmap, val downscaled: Boolean)

    @Suppress("UNUSED_PARAMETER")
    fun render(bitmap: Bitmap, params: EditParams, lut: LutProfile?): Result = Result(bitmap, downscaled = false)
}
