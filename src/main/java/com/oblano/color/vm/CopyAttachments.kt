/*
 * Copies picked URIs into attachment files and appends them to the chat or image list only if
 * every copy succeeds. attachmentBusy is reset whatever happens.
 */
package com.oblano.color.vm

import android.net.Uri

import com.oblano.color.media.AiAttachment
import com.oblano.color.media.AiAttachments

import java.io.File

/** 拷贝附件并追加到 attachments / imageAttachments；失败时删掉本次已拷贝的文件。 */
internal suspend fun copyAttachments(model: AiViewModel, uris: List<Uri>, image: Boolean, current: List<AiAttachment>) {
    try {
        val copied = ArrayList<AiAttachment>()
        try {
            for (u in uris) {
                val a = AiAttachments.copy(model.getApplication(), u)
                copied += a
                // This check runs after the attachment is added to copied, so a rejected non-image
                // file is deleted by the catch.
                require(!image || a.isImage) { "生图参考只支持图片" }
            }
            // 新拷贝的附件拼在原列表后
            if (image) model.imageAttachments = current + copied else model.attachments = current + copied
            model.status = null
        } catch (e: Exception) {
            for (a in copied) {
                // Rolls back only this call's copies; earlier attachments in current are
                // untouched.
                File(a.path).delete()
            }
            model.status = e.message ?: "附件读取失败"
        }
    } finally {
        model.attachmentBusy = false
    }
}
