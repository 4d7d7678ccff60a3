/*
 * Stores LUT profiles as binary files in a private luts folder, one per id, and parses .cube text
 * into profiles. File access in one LutStore runs under a single lock. LutProfile.writeTo produces
 * the bytes that save writes, and loadFile reads them back with LutProfile.readFrom, with both
 * sides held to MAX_FILE_BYTES.
 */
package com.oblano.color.data

import android.content.Context
import com.oblano.color.model.LutProfile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

class LutStore(context: Context) {
    private val folder = File(context.filesDir, "luts").apply { mkdirs() }
    private val lock = Any()

    fun list(): List<LutProfile> = synchronized(lock) {
        // Newest files by modification time come first, and the cap applies before parsing, so a
        // file that fails to load is dropped and the list can hold fewer than MAX_ENTRIES.
        folder.listFiles { file -> file.isFile && file.name.endsWith(EXTENSION) }
            .orEmpty()
            .sortedByDescending { it.lastModified() }
            .take(LutProfile.MAX_ENTRIES)
            .mapNotNull { file -> runCatching { loadFile(file) }.getOrNull() }
    }

    fun load(id: String): LutProfile? = synchronized(lock) {
        if (!id.matches(ID)) return null
        val file = File(folder, "$id$EXTENSION")
        if (!file.isFile) return null
        runCatching { loadFile(file) }.getOrNull()
    }

    fun save(profile: LutProfile): Boolean = synchronized(lock) {
        if (!profile.id.matches(ID)) return false
        val output = File(folder, "${profile.id}$EXTENSION")
        val bytes = ByteArrayOutputStream().use { raw ->
            DataOutputStream(raw).use(profile::writeTo)
            raw.toByteArray()
        }
        // The same cap loadFile checks, so anything saved passes that size check on reload.
        if (bytes.size > LutProfile.MAX_FILE_BYTES) return false
        // 先写入临时文件，再替换正式文件
        val temp = File(folder, ".${profile.id}.tmp")
        runCatching {
            temp.writeBytes(bytes)
            if (output.exists() && !output.delete()) return false
            temp.renameTo(output)
        }.getOrElse {
            temp.delete()
            false
        }
    }

    fun delete(id: String): Boolean = synchronized(lock) {
        if (!id.matches(ID)) return false
        File(folder, "$id$EXTENSION").delete()
    }

    fun readCube(bytes: ByteArray, title: String): LutProfile {
        require(bytes.size <= LutProfile.MAX_FILE_BYTES) { "LUT 文件不能超过 2 MiB" }
        return LutProfile.parseCube(String(bytes, Charsets.UTF_8), title)
    }

    private fun loadFile(file: File): LutProfile {
        // Empty files fail here too; require throws, and the callers' runCatching turns that into
        // null.
        require(file.length() in 1L..LutProfile.MAX_FILE_BYTES) { "LUT 文件大小无效" }
        DataInputStream(ByteArrayInputStream(file.readBytes())).use { input ->
            return LutProfile.readFrom(input)
        }
    }

    private companion object {
        const val EXTENSION = ".lfa-lut"
        /**
         * An id is lut_ plus 8 to 48 letters, digits, underscores or hyphens, giving one plain
         * file name per id.
         */
        val ID = Regex("lut_[A-Za-z0-9_-]{8,48}")
    }
}
