/*
 * Keeps photo edit drafts as JSON records, one atomically written file per image path, in a drafts
 * folder under the app's private files. Every public method runs migrate first, either directly or
 * through list, so a draft left in the older single-file layout is moved before anything is read
 * or written. save builds a record and write serializes it. list reads every record and sorts them
 * newest first, and load and delete work through list. delete also removes the app's private copy
 * of an original image once no other draft refers to it.
 */
package com.oblano.color.data

import android.content.Context
import android.util.AtomicFile
import com.oblano.color.model.AssistedEdit
import com.oblano.color.model.EditParams
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

class DraftStore(private val context: Context) {
    private val legacy = AtomicFile(File(context.filesDir, "current_draft.json"))
    private val directory = File(context.filesDir, "drafts").apply { mkdirs() }

    /**
     * Returns false instead of throwing when migration or the write fails. A later save for the
     * same path replaces the earlier record.
     */
    @Synchronized fun save(imagePath: String, params: EditParams, assisted: AssistedEdit? = null): Boolean = runCatching {
        migrate()
        write(Draft(imagePath, params, System.currentTimeMillis(), assisted))
    }.isSuccess

    private fun write(draft: Draft) {
        val json = JSONObject()
            .put("schema", 2)
            .put("imagePath", draft.imagePath)
            .put("updatedAt", draft.updatedAt)
            .put("params", draft.params.toJson())
            .put("assisted", draft.assisted?.toJson())
        val file = record(draft.imagePath)
        val stream = file.startWrite()
        try {
            stream.write(json.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
    }

    private fun read(file: AtomicFile): Draft = file.openRead().bufferedReader().use { reader ->
        val json = JSONObject(reader.readText())
        // A record with no schema field counts as version 1, and any version above 2 is rejected.
        require(json.optInt("schema", 1) in 1..2) { "不支持的草稿版本" }
        val imagePath = json.optString("imagePath").also { require(it.isNotEmpty()) { "草稿原图路径为空" } }
        // An assisted value of null is left out by put, so isNull also treats a missing key as
        // having no assisted edit.
        Draft(
            imagePath = imagePath,
            params = EditParams.fromJson(json.getJSONObject("params")),
            updatedAt = json.optLong("updatedAt"),
            assisted = if (json.isNull("assisted")) null else AssistedEdit.fromJson(json.getJSONObject("assisted")),
        )
    }

    // Moves the single-file draft from older versions into the per-image drafts directory.
    private fun migrate() {
        // Checks the backup file too, because an interrupted write can leave only the .bak file,
        // which openRead restores from.
        if (!legacy.baseFile.exists() && !File(legacy.baseFile.path + ".bak").exists()) return
        // An unreadable legacy draft is left where it is, so it never blocks saving.
        val draft = runCatching { read(legacy) }.getOrElse { return }
        // An existing per-image record wins, and the legacy file is deleted either way.
        if (!record(draft.imagePath).baseFile.exists()) write(draft)
        legacy.delete()
    }

    @Synchronized fun list(): List<Draft> {
        migrate()
        // A directory that cannot be listed throws instead of looking like an empty draft list.
        return (directory.listFiles() ?: error("无法读取草稿目录"))
            .mapNotNull { file ->
                when {
                    file.name.endsWith(".json") -> file.name
                    // A lone backup file belongs to an interrupted write, and distinct merges it
                    // with its base name.
                    file.name.endsWith(".json.bak") -> file.name.removeSuffix(".bak")
                    else -> null
                }
            }
            .distinct()
            // A damaged or unsupported record is skipped, so the other drafts stay reachable.
            .mapNotNull { runCatching { read(AtomicFile(File(directory, it))) }.getOrNull() }
            .sortedWith(compareByDescending<Draft> { it.updatedAt }.thenBy { it.imagePath })
    }

    fun load(): Draft? = list().firstOrNull()

    fun load(imagePath: String): Draft? = list().firstOrNull { it.imagePath == imagePath }

    @Synchronized fun delete(imagePath: String): Boolean = runCatching {
        // Deleting an unknown path fails, so delete returns false.
        require(list().any { it.imagePath == imagePath }) { "草稿不存在" }
        val file = record(imagePath)
        file.delete()
        check(!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) { "草稿删除失败" }
        // Remove the app's private copy of the original once no remaining draft refers to it.
        val original = File(imagePath).canonicalFile
        val originals = File(context.filesDir, "originals").canonicalFile
        if (original.parentFile == originals && original.name.startsWith("orig_")) {
            val stillReferenced = list().any { File(it.imagePath).canonicalFile == original }
            if (!stillReferenced && original.exists()) check(original.delete()) { "草稿已删除，原图副本清理失败" }
        }
    }.isSuccess

    // Each draft is stored under the hex SHA-256 of its image path.
    private fun record(imagePath: String): AtomicFile {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(imagePath.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return AtomicFile(File(directory, "$digest.json"))
    }
}
