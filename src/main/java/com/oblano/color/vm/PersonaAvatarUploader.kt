/*
 * Stores the image at uri as the avatar of the persona with personaId and returns the stored path.
 */
package com.oblano.color.vm

import android.net.Uri

import com.oblano.color.data.CompanionStore

/** 保存指定人格的头像并返回其路径。 */
internal class PersonaAvatarUploader(
    private val model: AiViewModel,
    private val personaId: String,
    private val uri: Uri
) {
    operator fun invoke(): String =
        CompanionStore.savePersonaAvatar(model.getApplication(), personaId, uri)
}
