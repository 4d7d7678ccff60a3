/*
 * Stores each generated bitmap with its prompt in AiHistoryStore, then returns the whole image
 * history reloaded from the store.
 */
package com.oblano.color.vm

import android.app.Application
import android.graphics.Bitmap

import com.oblano.color.data.AiHistoryStore
import com.oblano.color.data.AiImageRecord

class GeneratedImageSaver(private val bitmaps: List<Bitmap>, private val viewModel: AiViewModel, private val prompt: String) {
    fun saveAndReload(): List<AiImageRecord> {
        // A null result stops the loop with an error, and bitmaps already saved stay stored.
        for (bmp in bitmaps) AiHistoryStore.addImage(viewModel.getApplication<Application>(), bmp, prompt)
            ?: error("图片保存失败，请释放空间")
        return AiHistoryStore.loadImages(viewModel.getApplication<Application>())
    }
}
