package com.oblano.color.vm

import android.net.Uri

/** 保存用户头像并返回其路径。 */
internal class UploadUserAvatarBlock(
    private val model: AiViewModel,
    private val uri: Uri
) {
    /**
     * Delegates to CompanionStore and returns the path it gives back.
     */
    operator fun invoke(): String =
        com.oblano.color.data.CompanionStore.saveUserAvatar(model.getApplication(), uri)
}
