/*
 * Saves a model list in AiHistoryStore, with isImage choosing the image or chat slot.
 */
package com.oblano.color.vm

import android.app.Application
import com.oblano.color.data.AiHistoryStore

/** 持久化发现到的模型列表。 */
internal fun AiViewModel.saveDiscoveredModels(isImage: Boolean, value: List<String>) {
    AiHistoryStore.saveModels(getApplication<Application>(), isImage, value)
}
