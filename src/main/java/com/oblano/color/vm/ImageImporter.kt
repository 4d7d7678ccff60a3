/*
 * Copies the picked image into app storage, decodes a bounded preview and saves a default draft
 * keyed by the copy's absolute path; any failure deletes the copy and rethrows.
 */
package com.oblano.color.vm

import android.graphics.Bitmap
import android.net.Uri
import com.oblano.color.data.ImageStore
import com.oblano.color.model.EditParams
import kotlinx.coroutines.sync.withLock
import java.io.File

internal class ImageImporter(private val model: EditorViewModel, private val uri: Uri) {
    suspend operator fun invoke(): Pair<File, Bitmap> {
        val file = model.images.import(uri)
        try {
            val preview = model.images.decodePreview(file, ImageStore.PREVIEW_MAX_DIMENSION)
            // Draft writes go through the model's shared mutex, so they are serialized with any
            // other code that locks it.
            val saved = model.draftMutex.withLock { model.drafts.save(file.absolutePath, EditParams()) }
            if (!saved) {
                preview.recycle()
                error("草稿保存失败")
            }
            return file to preview
        } catch (t: Throwable) {
            file.delete()
            throw t
        }
    }
}
