/*
 * Builds one lazy-list item: a left-aligned column, spaced 8 dp, with every image attachment from
 * the model followed by a message row showing its last prompt. Opening an attachment, or an image
 * in that row, stores the path in the shared viewed state.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.oblano.color.vm.AiViewModel

/** 一条包含所有图片附件 + 最后发出的 prompt 的气泡列（点附件可放大查看）。 */
internal class AttachmentsColumnItem(
  private val model: AiViewModel,
  private val onOpenAvatarDialog: () -> Unit,
  private val viewed: MutableState<String>) {
  @Composable
  fun LazyItemScope.Content() {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start) {
      // An empty imageAttachments list leaves only the prompt row.
      model.imageAttachments.forEach { attachment ->
        val onOpen = remember(attachment) { { setViewed(viewed, attachment.path) } }
        // Each onOpen is remembered per attachment, so recomposition reuses it until that
        // attachment changes.
        AttachmentImage(attachment, onOpen)
      }
      // 最后一次发送的 prompt 气泡。
      // Remembered without keys, so this keeps the viewed state captured on first composition.
      val onOpenImage = remember { { path: String -> setViewed(viewed, path) } }
        ChatMessageRow(
          text = model.lastPrompt,
          mine = false,
          vm = model,
          onOpenAvatarDialog = onOpenAvatarDialog,
          onOpenImage = onOpenImage)
    }
  }
}
