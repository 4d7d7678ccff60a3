/*
 * Counts or deletes draft files under the app's files directory: records in drafts, legacy
 * current_draft files at the root, and images in originals. Both public methods build their lists
 * through targets, which throws on any unexpected path before anything is counted or removed.
 */
package com.oblano.color.data

import android.content.Context
import java.io.File

class DraftStorage(context: Context) {
    private val root = context.filesDir.canonicalFile
    /**
     * Backup and pending copies (.bak, .new) match too, so they are counted and cleared alongside
     * each record.
     */
    private val recordName = Regex("[0-9a-f]{64}\\.json(?:\\.bak|\\.new)?")
    private val originalName = Regex("orig_[A-Za-z0-9_-]+\\.img")
    private val legacyNames =
        setOf(
            "current_draft.json",
            "current_draft.json.bak",
            "current_draft.json.new",
        )

    fun usage(): DraftStorageUsage {
        val (records, originals) = targets()
        // Stripping .bak and .new before distinct counts x.json, x.json.bak and x.json.new as one
        // record, while recordBytes still adds all three sizes.
        return DraftStorageUsage(
            originalCount = originals.size,
            originalBytes = originals.sumOf(File::length),
            recordCount = records.map { it.name.removeSuffix(".bak").removeSuffix(".new") }.distinct().size,
            recordBytes = records.sumOf(File::length),
        )
    }

    /**
     * The first failed delete throws; files deleted before it stay deleted.
     */
    fun clear() {
        val (records, originals) = targets()
        (records + originals).forEach { file ->
            check(file.delete()) { "部分草稿已清理，但无法删除 ${file.name}，请重试" }
        }
    }

    private fun targets(): Pair<List<File>, List<File>> {
        val records =
            children("drafts") { name -> recordName.matches(name) } +
                checkNotNull(root.listFiles()) { "无法读取应用草稿存储" }
                    .filter { it.name in legacyNames }
                    .map { file -> file.validate(root) }
        return records to children("originals") { originalName.matches(it) }
    }

    private fun children(
        name: String,
        accept: (String) -> Boolean,
    ): List<File> {
        val directory = File(root, name)
        // A symlinked directory resolves elsewhere, so this fails and stops the whole operation.
        require(directory.canonicalFile == directory.absoluteFile) { "草稿目录路径异常，已停止清理" }
        if (!directory.exists()) return emptyList()
        require(directory.isDirectory) { "草稿目录不可用：$name" }
        return checkNotNull(directory.listFiles()) { "无法读取草稿目录：$name" }
            .filter { accept(it.name) }
            .map { it.validate(directory) }
    }

    private fun File.validate(parent: File): File {
        // The file must be a regular file directly inside parent with no symlink in its path.
        require(canonicalFile == absoluteFile && canonicalFile.parentFile == parent && isFile) {
            "草稿文件路径异常，已停止清理"
        }
        return this
    }
}
