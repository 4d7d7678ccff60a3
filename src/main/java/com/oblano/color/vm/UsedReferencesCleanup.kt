/*
 * Deletes the file of each used reference attachment in turn; an empty list deletes nothing.
 */
package com.oblano.color.vm

import com.oblano.color.media.AiAttachment

import java.io.File

class UsedReferencesCleanup(private val usedReferences: List<AiAttachment>) {
    fun run() { usedReferences.forEach { File(it.path).delete() } }
}
