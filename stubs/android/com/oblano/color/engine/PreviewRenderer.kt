// Stand-in for the app's GPU preview renderer (a GLSurfaceView.Renderer on OpenGL ES 3.0).
// The host (Robolectric) has no OpenGL, so it draws nothing and holds nothing to release.
package com.oblano.color.engine

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class PreviewRenderer : GLSurfaceView.Renderer {
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {}

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {}

    override fun onDrawFrame(gl: GL10?) {}

    fun dispose() {}
}
