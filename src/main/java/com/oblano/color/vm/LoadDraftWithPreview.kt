/*
 * Reloads the draft by its image path, then decodes a size-capped preview from the reloaded
 * draft's image, not from the caller's copy.
 */
package com.oblano.color.vm

import android.graphics.Bitmap
import com.oblano.color.data.Draft
import com.oblano.color.data.ImageStore
import java.io.File

/** 重新读取草稿并解码其预览图，草稿已不存在时抛出可显示的错误。 */
internal suspend fun EditorViewModel.loadDraftWithPreview(draft: Draft): Pair<Draft, Bitmap> {
    // A null load means the draft is gone, so the call fails with this message.
    val source = drafts.load(draft.imagePath)
        ?: throw IllegalStateException("草稿已删除")
    return source to images.decodePreview(File(source.imagePath), ImageStore.PREVIEW_MAX_DIMENSION)
}
