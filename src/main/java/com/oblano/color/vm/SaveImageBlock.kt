package com.oblano.color.vm

import android.graphics.Bitmap
import android.net.Uri

/** 保存图片到系统相册。 */
internal class SaveImageBlock(private val model: AiViewModel, private val bitmap: Bitmap) {
    /**
     * Unlike SaveFileBlock, this does not recycle the bitmap, so the caller keeps ownership.
     */
    operator fun invoke(): Uri {
        return com.oblano.color.util.GallerySaver.save(model.getApplication(), bitmap)
    }
}
