/*
 * Writes backup bytes to a content URI opened in truncating write mode, and throws
 * IllegalStateException if no stream opens.
 */
package com.oblano.color.vm

import android.app.Application
import android.net.Uri

internal fun writeBackup(
    model: EditorViewModel,
    uri: Uri,
    bytes: ByteArray,
) {
    checkNotNull(model.getApplication<Application>().contentResolver.openOutputStream(uri, "wt")) {
        "无法创建备份文件"
    }.use { stream -> stream.write(bytes) }
}
