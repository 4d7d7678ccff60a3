package com.oblano.color.vm

import android.net.Uri

import com.oblano.color.data.CompanionStore
import com.oblano.color.data.PersonaSticker

/** 给当前女仆导入表情包，返回新建的 PersonaSticker。 */
internal suspend fun importSticker(model: AiViewModel, currentId: String, tag: String, uri: Uri): PersonaSticker =
    CompanionStore.importSticker(model.getApplication(), currentId, tag, uri)
