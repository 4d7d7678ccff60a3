package com.oblano.color.vm

import android.graphics.Bitmap
import android.net.Uri

import com.oblano.color.util.GallerySaver

/** 保存图片到系统相册。 */
internal class GalleryImageSaver(private val model: AiViewModel, private val bitmap: Bitmap) {
    /**
     * Unlike GalleryFileSaver, this does not recycle the bitmap, so the caller keeps ownership.
     */
    operator fun invoke(): Uri {
        return GallerySaver.save(model.getApplication(), bitmap)
    }
}
