/*
 * Renders one image record in a lazy list as an optional prompt bubble followed by the record
 * card. The card's actions are callback objects built from the record and the shared viewed or
 * saving state. They are remembered per record, so they persist across recompositions.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.oblano.color.data.AiImageRecord
import com.oblano.color.vm.AiViewModel

/** 连续创作流里每一张图像凭证（AiImageRecord）：用户当时下的指令（ChatMessageRow）+ 凭证卡片（RecordImage）。 */
@Composable
internal fun LazyItemScope.ImageRecordItem(
    items: List<AiImageRecord>,
    index: Int,
    vm: AiViewModel,
    onOpenAvatarDialog: () -> Unit,
    onSendToDarkroom: ((String) -> Unit)?, // 可为空：此时不传"送进暗房"回调
    viewed: MutableState<String>, // 正在查看的图片路径
    saving: MutableState<String>, // 待保存的记录路径
) {
    val rec = items[index]
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // 1) 用户这条指令气泡：与上一条记录的提示词相同时不重复显示
        if (index == 0 || vm.imageRecords[index - 1].prompt != rec.prompt) {
            ChatMessageRow(
                text = rec.prompt,
                mine = true,
                vm = vm,
                onOpenAvatarDialog = onOpenAvatarDialog,
                onOpenImage = remember { { path: String -> viewed.value = path } },
            )
        }
        // 2) 凭证卡片：看图 / 保存 / 送进暗房
        RecordImage(
            rec,
            onOpen = remember(rec) { ViewRecordPath(rec, viewed) },
            onSave = remember(rec) { SaveRecordPath(rec, saving) },
            onSendToDarkroom = onSendToDarkroom?.let { send -> remember(send, rec) { RecordPathCallback(send, rec) } },
        )
    }
}
