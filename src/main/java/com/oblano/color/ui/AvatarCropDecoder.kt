/*
 * Decodes the image at a URI through CompanionStore and publishes the outcome into one of two
 * Compose states: the bitmap on success, otherwise an error message.
 */
package com.oblano.color.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.oblano.color.data.CompanionStore

internal suspend fun decodeAvatarCropSource(
    context: Context,
    uri: Uri,
    sourceBitmap: MutableState<Bitmap?>,
    decodeError: MutableState<String?>,
) {
    val decoded = runCatching {
        CompanionStore.decodeCropSourceBitmap(context, uri, 1024)
    }
    // Only one state is written; the other keeps its previous value. A failure without a message
    // gets the fixed fallback text.
    decoded
        .onSuccess { sourceBitmap.value = it }
        .onFailure { decodeError.value = it.message ?: "无法读取所选图片" }
}
