/*
 * Clears the saved chat history, then prunes orphaned attachment files.
 */
package com.oblano.color.vm

import com.oblano.color.data.AiHistoryStore

/** 清空聊天历史，并按当前附件裁掉孤儿附件文件。 */
internal suspend fun clearChatHistory(model: AiViewModel) {
    AiHistoryStore.clearChat(model.getApplication())
    // Attachments still pending in either list are kept.
    AiHistoryStore.pruneAttachments(model.getApplication(), model.attachments + model.imageAttachments)
}
