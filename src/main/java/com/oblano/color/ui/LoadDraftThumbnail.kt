package com.oblano.color.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import com.oblano.color.data.Draft
import com.oblano.color.data.ImageStore
import java.io.File

internal suspend fun loadDraftThumbnail(context: Context, draft: Draft): ImageBitmap? {
    val bitmap: Bitmap? = ImageStore(context).thumbnail(File(draft.imagePath), 256)
    if (bitmap != null) DraftThumbnails.put(draft.imagePath, bitmap)
    return DraftThumbnails.getImageBitmap(draft.imagePath)
}
