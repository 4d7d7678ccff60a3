/*
 * Deletes the attachment's file; an absent file only makes delete return false.
 */
package com.oblano.color.vm

import com.oblano.color.media.AiAttachment

import java.io.File

class AttachmentRemover(private val attachment: AiAttachment) {
    fun run() { File(attachment.path).delete() }
}
