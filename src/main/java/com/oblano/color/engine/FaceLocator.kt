package com.oblano.color.engine

import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import com.oblano.color.model.FaceRegion
import com.oblano.color.model.Retouch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Localiza rostos con ML Kit y estima sus landmarks, normalizados respecto
 * a la caja del rostro y expresados en el sistema de referencia del rostro
 * (ejes girados según la inclinación de la cabeza).
 */
object FaceLocator {

    /** Devuelve hasta 3 rostros, ordenados por tamaño. Bloqueante. */
    fun locate(bitmap: Bitmap): List<FaceRegion> {
        // A new detector is built on each call and closed in the finally block, even when
        // detection fails or times out. Tasks.await blocks, so this must not run on the main
        // thread.
        val detector = FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setMinFaceSize(0.08f)
                .build(),
        )
        try {
            // Rotation 0 treats the bitmap as already upright. Past 30 s the await throws
            // TimeoutException instead of returning an empty list.
            val faces = Tasks.await(detector.process(InputImage.fromBitmap(bitmap, 0)), 30, TimeUnit.SECONDS)
            // Area is computed in Long so that width times height cannot overflow Int.
            return faces
                .sortedByDescending { it.boundingBox.width().toLong() * it.boundingBox.height() }
                .take(Retouch.MAX_FACES)
                .map { face ->
                    val r = face.boundingBox
                    val rollRad = Math.toRadians(-face.headEulerAngleZ.toDouble()).toFloat()
                    // The floor of 1 px keeps the divisions in landmark from dividing by zero on a
                    // degenerate box.
                    val w = r.width().toFloat().coerceAtLeast(1f)
                    val h = r.height().toFloat().coerceAtLeast(1f)

                    fun landmark(type: Int): Pair<Float, Float>? {
                        val p = face.getLandmark(type)?.position ?: return null
                        val dx = p.x - r.exactCenterX()
                        val dy = p.y - r.exactCenterY()
                        val cosR = cos(rollRad)
                        val sinR = sin(rollRad)
                        // The offset from the box centre is rotated into the face's axes, then
                        // divided by box width and height, so ±0.5 is the box edge.
                        val rx = (cosR * dx + sinR * dy) / w
                        val ry = (-sinR * dx + cosR * dy) / h
                        // Points up to 0.05 beyond the box are clamped to the edge (0.53 becomes
                        // 0.5). Points farther out (0.6) are treated as missing.
                        return if (rx !in -0.55f..0.55f || ry !in -0.55f..0.55f) null
                        else rx.coerceIn(-0.5f, 0.5f) to ry.coerceIn(-0.5f, 0.5f)
                    }

                    // The eye gap multiplies its y term by h/w so both axes are in box widths
                    // before comparing with 0.12.
                    val leftEye = landmark(FaceLandmark.LEFT_EYE)
                    val rightEye = landmark(FaceLandmark.RIGHT_EYE)
                    // Ojos casi en el mismo punto: la detección no es fiable →
                    // se descartan ambos ojos y se baja la confianza.
                    val eyesMerged = leftEye != null && rightEye != null &&
                        hypot(leftEye.first - rightEye.first, (leftEye.second - rightEye.second) * h / w) < 0.12f
                    val nose = landmark(FaceLandmark.NOSE_BASE)
                    val mouth = landmark(FaceLandmark.MOUTH_BOTTOM)

                    // Bits: 1 ojo izquierdo, 2 ojo derecho, 4 nariz, 8 boca.
                    var flags = 0
                    if (leftEye != null && !eyesMerged) flags = flags or FaceRegion.LEFT_EYE
                    if (rightEye != null && !eyesMerged) flags = flags or FaceRegion.RIGHT_EYE
                    if (nose != null) flags = flags or FaceRegion.NOSE
                    if (mouth != null) flags = flags or FaceRegion.MOUTH

                    // Confianza: laterales con giro fuerte → cara tapada → bajar.
                    val yaw = abs(face.headEulerAngleY)
                    // A yaw of 25° or less gives 1.0, 42.5° gives 0.6, and 60° or more gives 0.2.
                    val confidence = (1f - ((yaw - 25f) / 35f).coerceIn(0f, 1f) * 0.8f)

                    // Missing landmarks fall back to fixed positions, so only landmarkMask tells
                    // measured points from defaults.
                    FaceRegion(
                        centerX = (r.exactCenterX() / bitmap.width).coerceIn(0f, 1f),
                        centerY = (r.exactCenterY() / bitmap.height).coerceIn(0f, 1f),
                        width = (w / bitmap.width).coerceIn(0.04f, 1f),
                        height = (h / bitmap.height).coerceIn(0.04f, 1f),
                        angle = rollRad,
                        leftEyeX = leftEye?.first ?: -0.2f,
                        leftEyeY = leftEye?.second ?: -0.13f,
                        rightEyeX = rightEye?.first ?: 0.2f,
                        rightEyeY = rightEye?.second ?: -0.13f,
                        noseX = nose?.first ?: 0f,
                        noseY = nose?.second ?: 0.08f,
                        mouthX = mouth?.first ?: 0f,
                        mouthY = mouth?.second ?: 0.28f,
                        landmarkMask = flags,
                        outlineWeight = if (eyesMerged) confidence.coerceAtMost(0.35f) else confidence,
                    )
                }
        } finally {
            detector.close()
        }
    }
}
