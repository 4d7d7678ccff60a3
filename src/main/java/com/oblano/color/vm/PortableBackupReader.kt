/*
 * Decodes a portable backup from a content URI, merges it with the styles in a fresh portable
 * store snapshot, and returns the decoded preferences.
 */
package com.oblano.color.vm

import android.app.Application
import android.net.Uri
import com.oblano.color.data.PortableData
import com.oblano.color.data.PortablePreferences
import com.oblano.color.data.PortableStore

internal class PortableBackupReader(private val model: EditorViewModel, private val uri: Uri) {
    suspend operator fun invoke(): PortablePreferences {
        val app = model.getApplication<Application>()
        // A null stream becomes an error; use closes the stream after decoding.
        val imported = app.contentResolver.openInputStream(uri)?.use(PortableData::decode)
            ?: error("无法打开备份文件")
        PortableData.merge(imported, PortableStore(app).snapshot().styles)
        return imported
    }
}
