package com.oblano.color.vm

import android.graphics.BitmapFactory
import android.net.Uri

import com.oblano.color.util.GallerySaver

/** Decodes the image at a local file path and saves it to the gallery as PNG. */
internal class GalleryFileSaver(private val path: String, private val model: AiViewModel) {
    operator fun invoke(): Uri {
        // decodeFile returns null for a missing or unreadable file, and error() then throws with
        // the message shown.
        val bitmap = BitmapFactory.decodeFile(path) ?: error("图片文件不可用")
        return try {
            GallerySaver.savePng(model.getApplication(), bitmap)
        } finally {
            // Recycled in finally so the bitmap is freed even when the save throws.
            bitmap.recycle()
        }
    }
}
