/*
 * A GLSurfaceView whose performClick runs the base click handling, then always reports the click
 * as handled.
 */
package com.oblano.color.ui

import android.content.Context
import android.opengl.GLSurfaceView

internal class OblaNoGLSurfaceView(context: Context) : GLSurfaceView(context) {
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
