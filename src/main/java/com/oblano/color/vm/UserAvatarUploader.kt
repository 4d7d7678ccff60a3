/*
 * Stores the picked image at uri as the user's avatar and returns its stored path.
 */
package com.oblano.color.vm

import android.net.Uri

import com.oblano.color.data.CompanionStore

/** 保存用户头像并返回其路径。 */
internal class UserAvatarUploader(
    private val model: AiViewModel,
    private val uri: Uri
) {
    operator fun invoke(): String =
        CompanionStore.saveUserAvatar(model.getApplication(), uri)
}
