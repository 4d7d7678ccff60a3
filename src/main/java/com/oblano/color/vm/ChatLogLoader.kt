/*
 * Reads a chat-log file from a content URI on the IO dispatcher and decodes it as UTF-8 for
 * onLoaded. Any failure sets the view model's status instead.
 */
package com.oblano.color.vm

import android.app.Application
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatLogLoader(private val onLoaded: (String) -> Unit, private val viewModel: AiViewModel, private val uri: Uri) {
    suspend fun load() {
        try {
            val txt = withContext(Dispatchers.IO) {
                viewModel.getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
                    val bytes = input.readBytes()
                    // The check runs after the whole read, so any file over 2,097,152 bytes throws
                    // here.
                    require(bytes.size <= 2 * 1024 * 1024) { "聊天记录文件不能超过 2 MB" }
                    bytes.toString(Charsets.UTF_8)
                } ?: error("无法读取该文件")
            }
            onLoaded(txt)
        } catch (e: Exception) {
            // Both the size check and the unreadable-URI error end up in this message.
            viewModel.status = "文件读取失败：${e.message}"
        }
    }
}
