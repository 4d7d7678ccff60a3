/*
 * Clears the saved image-generation history for the view model's application.
 */
package com.oblano.color.vm

import com.oblano.color.data.AiHistoryStore

/** 清空生图历史。 */
internal suspend fun clearImageHistory(model: AiViewModel) {
    AiHistoryStore.clearImages(model.getApplication())
}
