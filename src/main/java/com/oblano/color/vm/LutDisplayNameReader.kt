/*
 * Finds a display name for a LUT URI, preferring the provider's name column.
 */
package com.oblano.color.vm

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns

internal class LutDisplayNameReader(private val model: EditorViewModel, private val uri: Uri) {
    suspend operator fun invoke(): String {
        model.getApplication<Application>().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { return it }
        }
        // Used when the query returns null, no rows or a null name: the last path segment, else a
        // fixed default.
        return uri.lastPathSegment?.substringAfterLast('/') ?: "import.cube"
    }
}
