/*
 * Loads a LUT from a content URI into memory under a size cap, then parses and saves it with the
 * LUT store; failing to open, oversize input and a failed save all end in an error.
 */
package com.oblano.color.vm

import android.app.Application
import android.net.Uri
import com.oblano.color.model.LutProfile
import java.io.ByteArrayOutputStream

internal class LutFileImporter(private val model: EditorViewModel, private val uri: Uri, private val displayName: String) {
    suspend operator fun invoke(): LutProfile {
        val input = model.getApplication<Application>().contentResolver.openInputStream(uri) ?: error("无法打开 LUT 文件")
        val bytes = input.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            var size = 0
            while (true) {
                val count = stream.read(buffer)
                if (count < 0) break
                size += count
                // The running total is checked after each 8 KiB read and before that chunk is
                // written, so a file of exactly MAX_FILE_BYTES passes and one byte more aborts.
                if (size > LutProfile.MAX_FILE_BYTES) error("LUT 文件不能超过 2 MiB")
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
        val profile = model.lutStore.readCube(bytes, displayName)
        if (!model.lutStore.save(profile)) error("LUT 保存失败，请检查存储空间")
        return profile
    }
}
