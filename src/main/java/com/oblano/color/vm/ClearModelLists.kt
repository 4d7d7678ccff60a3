package com.oblano.color.vm

import com.oblano.color.data.AiHistoryStore

/** 清空两组模型列表（保存空 list）。 */
internal suspend fun clearModelLists(model: AiViewModel) {
    // false clears the chat model list, and true clears the image list.
    AiHistoryStore.saveModels(model.getApplication(), false, emptyList())
    AiHistoryStore.saveModels(model.getApplication(), true, emptyList())
}
