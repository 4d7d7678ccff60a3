/*
 * Keeps style profiles as one JSON file per id in a "styles" folder under app storage, with every
 * access wrapped in PersonalDataLock.access. Ids must pass safeId before they become file names.
 * save writes through AtomicFile; load and listForTransfer read through it, so a leftover backup
 * still counts, while list reads the .json files directly. list, load, save and delete turn
 * failures into an empty list, null or false, whereas listForTransfer throws on any unreadable or
 * mismatched file.
 */
package com.oblano.color.data

import android.content.Context
import android.util.AtomicFile
import com.oblano.color.model.StyleProfile
import org.json.JSONObject
import java.io.File
import java.util.UUID

// 风格档案仓：每个风格一份 JSON 文件，存于应用私有目录，ID 经校验，写入用 AtomicFile 保证原子性。
class StyleStore(private val context: Context) {

    /**
     * Resolving filesDir first lets the canonical-path check in listForTransfer compare equal for
     * ordinary files.
     */
    private val dir = File(context.filesDir.canonicalFile, "styles").apply { mkdirs() }

    /**
     * Each unparsable file is skipped on its own, and the newest createdAt comes first.
     */
    fun list(): List<StyleProfile> = PersonalDataLock.access(context) { runCatching {
        dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.mapNotNull { f -> runCatching { StyleProfile.fromJson(JSONObject(f.readText())) }.getOrNull() }
            ?.sortedByDescending { it.createdAt }
            ?: emptyList()
    }.getOrDefault(emptyList()) }

    fun listForTransfer(): List<StyleProfile> = PersonalDataLock.access(context) {
        // A profile that exists only as "x.json.bak" becomes "x.json" after distinct, so
        // AtomicFile.openRead can still recover it.
        dir.listFiles()
            ?.filter { it.name.endsWith(".json") || it.name.endsWith(".json.bak") }
            ?.map { it.name.removeSuffix(".bak") }
            ?.distinct()
            ?.map { name ->
                val file = File(dir, name)
                // Rejects a name that resolves somewhere else, such as a symbolic link.
                require(file.canonicalFile == file.absoluteFile) { "风格文件路径异常" }
                val profile = AtomicFile(file).openRead().bufferedReader().use { reader -> StyleProfile.fromJson(JSONObject(reader.readText())) }
                // For example, file "abc.json" holding id "xyz" throws, and so does an id that
                // fails safeId.
                require(name == safeId(profile.id) + ".json") { "风格文件与标识不匹配" }
                profile
            }
            ?.sortedByDescending { it.createdAt }
            ?: throw IllegalStateException("风格目录不可读")
    }

    fun load(id: String): StyleProfile? = PersonalDataLock.access(context) { runCatching {
        val f = File(dir, safeId(id) + ".json")
        // AtomicFile.exists also counts the backup file.
        if (!AtomicFile(f).exists()) null
        else AtomicFile(f).openRead().bufferedReader().use { reader -> StyleProfile.fromJson(JSONObject(reader.readText())) }
    }.getOrNull() }

    /**
     * Gives true only after finishWrite succeeds.
     */
    fun save(profile: StyleProfile): Boolean = PersonalDataLock.access(context) { runCatching {
        val file = File(dir, safeId(profile.id) + ".json")
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            stream.write(profile.toJson().toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (error: Throwable) {
            // Drops the partial write and leaves the previous content in place.
            atomic.failWrite(stream)
            throw error
        }
    }.isSuccess }

    // The AtomicFile backup left by an interrupted write goes too, or load would still read it.
    fun delete(id: String): Boolean = PersonalDataLock.access(context) { runCatching { File(dir, safeId(id) + ".json").let { File(it.path + ".bak").delete() or it.delete() } }.getOrDefault(false) }

    /**
     * A UUID string has 36 characters of hex digits and hyphens, so it passes safeId.
     */
    fun newId(): String = UUID.randomUUID().toString()

    /**
     * Returns the id unchanged or throws IllegalArgumentException, for example on "../x" or a
     * 65-character id; the runCatching callers turn this into null, false or an empty list.
     */
    private fun safeId(id: String): String = id.also {
        require(Regex("[A-Za-z0-9_-]{1,64}").matches(it)) { "风格标识无效" }
    }
}
