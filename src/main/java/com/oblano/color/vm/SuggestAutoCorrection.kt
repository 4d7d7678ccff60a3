package com.oblano.color.vm

import com.oblano.color.engine.AutoCorrectionAnalyzer
import com.oblano.color.model.EditParams

import java.io.File

/**
 * Analyzes a downscaled preview of the image at [path] and returns the
 * suggested parameters.
 */
suspend fun EditorViewModel.suggestAutoCorrection(path: String): EditParams {
    val original = images.decodePreview(File(path), 512)
    // Recycled in finally, so the preview is freed even when analysis throws.
    try {
        return AutoCorrectionAnalyzer.analyze(original)
    } finally { original.recycle() }
}
