/*
 * Renders one chat turn in a lazy list as a column: each attachment first, then the text body.
 * Image taps store the image path in the shared viewed state, which the caller reads to show the
 * enlarged image.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.oblano.color.media.ChatTurn
import com.oblano.color.vm.AiViewModel

/** 纯文本聊天里的每一条：先列附件（图片内联，其他附件按名称显示为消息行），再列正文。 */
@Composable
internal fun LazyItemScope.ChatTurnItem(
    items: List<ChatTurn>,
    index: Int,
    vm: AiViewModel,
    onOpenAvatarDialog: () -> Unit,
    viewed: MutableState<String>, // 正在查看的图片路径
) {
    val turn = items[index]
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        turn.attachments.forEach { a ->
            // 图片附件内联显示（点开看大图）；其他附件以名称作为用户消息行
            if (a.isImage) {
                // Keyed on the attachment, so the tap lambda is rebuilt only when that attachment
                // changes.
                val onOpen = remember(a) { { viewed.value = a.path } }
                AttachmentImage(a, onOpen)
            } else {
                // Non-image attachments always show as the user's own bubble, whatever the turn's
                // role.
                ChatMessageRow(a.name, true, vm, onOpenAvatarDialog, remember { { path: String -> viewed.value = path } })
            }
        }
        // 正文为空白时不显示；气泡朝向由 mine 决定
        if (turn.content.isNotBlank()) {
            // Only the exact role string "user" puts the bubble on the user's side; any other role
            // shows on the AI side.
            ChatMessageRow(
                text = turn.content,
                mine = turn.role == "user",
                vm = vm,
                onOpenAvatarDialog = onOpenAvatarDialog,
                onOpenImage = remember { { path: String -> viewed.value = path } },
            )
        }
    }
}
