/*
 * Lists external images that aren't pending as content Uris, newest first. Any failure stores a
 * message in error and returns an empty list.
 */
package com.oblano.color.ui

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.MutableState

internal fun loadImageUris(context: Context, error: MutableState<String?>): List<Uri> = runCatching {
    val resolver = context.contentResolver
    // _ID is the only projected column, so getLong(0) reads it, and _ID DESC orders images added
    // in the same second.
    resolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.Images.Media._ID),
        "${MediaStore.Images.Media.IS_PENDING} = 0",
        null,
        "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC",
    )?.use { cursor ->
        buildList<Uri> {
            while (cursor.moveToNext()) {
                add(
                    ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0),
                    ),
                )
            }
        }
    } ?: kotlin.error("无法读取相册")
}.getOrElse {
    // Also reached when query returns null, through kotlin.error above.
    error.value = "相册读取失败，请重新授权后重试"
    emptyList()
}
