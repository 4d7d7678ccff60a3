// Stand-in for ML Kit face detection (com.google.mlkit:face-detection, not served anywhere):
// only the members FaceLocator calls. The host has no detection model, so the detector
// completes every request with no faces; Task/Tasks come from the served play-services-tasks.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetector internal constructor(val options: FaceDetectorOptions) : Closeable {
    private var closed = false

    fun process(image: InputImage): Task<List<Face>> {
        check(!closed) { "detector closed" }
        return Tasks.forResult(emptyList())
    }

    override fun close() {
        closed = true
    }
}

class FaceDetectorOptions private constructor(
    val performanceMode: Int,
    val landmarkMode: Int,
    val minFaceSize: Float,
) {
    /**
     * Only three settings can be set here, whereas ML Kit's builder also offers classification,
     * contour and tracking options.
     */
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var landmarkMode = LANDMARK_MODE_NONE
        private var minFaceSize = 0.1f

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun build() = FaceDetectorOptions(performanceMode, landmarkMode, minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_NONE = 1
        const val LANDMARK_MODE_ALL = 2
    }
}

class Face(
    val boundingBox: Rect,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
    private val landmarks: List<FaceLandmark> = emptyList(),
) {
    fun getLandmark(type: Int): FaceLandmark? = landmarks.firstOrNull { it.landmarkType == type }
}

class FaceLandmark(val landmarkType: Int, val position: PointF) {
    companion object {
        const val MOUTH_BOTTOM = 0
        const val LEFT_EYE = 4
        const val NOSE_BASE = 6
        const val RIGHT_EYE = 10
    }
}
