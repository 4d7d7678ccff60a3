package com.oblano.color.vm

import android.app.Application
import android.graphics.Bitmap

import com.oblano.color.data.AiHistoryStore
import com.oblano.color.data.AiImageRecord

class RecordsLoader(private val result: List<Bitmap>, private val viewModel: AiViewModel, private val text: String) {
    fun load(): List<AiImageRecord> {
        // A null from addImage throws IllegalStateException and ends the loop. Images already
        // added stay stored.
        for (bmp in result) AiHistoryStore.addImage(viewModel.getApplication<Application>(), bmp, text)
            ?: error("图片保存失败，请释放空间")
        return AiHistoryStore.loadImages(viewModel.getApplication<Application>())
    }
}
