/*
 * Serializes work on the personal data files under the app's files directory through one global
 * monitor. Before other code touches that data, it rolls back an interrupted import that is
 * recorded in a journal file. access takes the monitor and runs recover, unless this thread is
 * already in a transaction on the same root. transaction marks the thread so that nested access
 * calls skip recovery. recover deletes the journal last, so a failure midway leaves it in place
 * for the next call.
 */
package com.oblano.color.data

import android.content.Context
import android.util.AtomicFile
import com.oblano.color.model.BeautySettings
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

object PersonalDataLock {
    /**
     * Shared by every Context; synchronized is reentrant, so transaction's own access call and
     * nested calls on the same thread do not deadlock.
     */
    private val lock = Any()
    /**
     * Canonical filesDir path of this thread's running transaction; null otherwise.
     */
    private val activeRoot = ThreadLocal<String>()

    // Runs a pending rollback first unless the caller is already inside a transaction on this root.
    fun <Result> access(context: Context, action: () -> Result): Result = synchronized(lock) {
        val root = context.filesDir.canonicalPath
        if (activeRoot.get() != root) {
            recover(context)
        }
        action()
    }

    fun <Result> transaction(context: Context, action: () -> Result): Result = access(context) {
        // Checked after recover, so a nested transaction throws without rerunning recovery.
        check(activeRoot.get() == null) { "个人数据操作正在进行" }
        activeRoot.set(context.filesDir.canonicalPath)
        try {
            action()
        } finally {
            // Cleared even when action throws, so later access calls recover again.
            activeRoot.remove()
        }
    }

    fun journal(context: Context): AtomicFile = AtomicFile(
        File(context.filesDir, "personal_import_pending.json")
    )

    // Rolls back an interrupted import: removes the styles it added and restores the previous preference.
    fun recover(context: Context) {
        val atomicJournal = journal(context)
        if (!atomicJournal.exists()) return
        val bytes = atomicJournal.openRead().use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                // Checked before appending: with 65,000 bytes buffered, a read of 8,192 bytes
                // fails.
                check(output.size() + read <= 65_536) { "个人数据恢复记录损坏，已停止写入" }
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        val journal = JSONObject(String(bytes, Charsets.UTF_8))
        require(journal.getInt("version") == 1) { "不支持的个人数据恢复版本" }
        val addedIds = journal.getJSONArray("addedIds").let { array ->
            require(array.length() <= 100) { "个人数据恢复记录无效" }
            (0 until array.length()).map(array::getString)
        }
        for (id in addedIds) {
            // Every id is validated before anything is deleted.
            require(id.matches(Regex("style_[0-9a-f-]{36}"))) { "个人数据恢复标识无效" }
        }
        val stylesRoot = File(context.filesDir.canonicalFile, "styles")
        // Canonical differing from absolute means a symlink somewhere on the path.
        require(stylesRoot.canonicalFile == stylesRoot.absoluteFile) { "风格目录路径异常" }
        val preferenceFile = AtomicFile(File(context.filesDir, "retouch_preference.json"))
        val previous = if (journal.isNull("previousPreference")) {
            null
        } else {
            journal.getString("previousPreference")
        }
        // Validated up front and the result discarded, so a bad record throws before any file is
        // changed.
        if (previous != null) {
            val preference = JSONObject(previous)
            require(preference.getInt("version") == 1) { "修图偏好恢复记录无效" }
            BeautySettings.fromJson(preference.getJSONObject("settings"))
        }
        for (id in addedIds) {
            val styleFile = File(stylesRoot, "$id.json")
            require(styleFile.canonicalFile == styleFile.absoluteFile) { "风格恢复路径异常" }
            val atomicStyleFile = AtomicFile(styleFile)
            atomicStyleFile.delete()
            check(!atomicStyleFile.exists()) { "风格恢复未完成，请释放空间后重试" }
        }
        if (journal.getBoolean("restorePreference")) {
            if (previous == null) {
                // A null previous value means no preference existed before the import.
                preferenceFile.delete()
                check(!preferenceFile.exists()) { "修图偏好恢复失败" }
            } else {
                write(preferenceFile, previous.toByteArray(Charsets.UTF_8))
            }
        }
        atomicJournal.delete()
        check(!atomicJournal.exists()) { "个人数据恢复未完成" }
    }

    fun write(file: AtomicFile, bytes: ByteArray) {
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (throwable: Throwable) {
            file.failWrite(output)
            throw throwable
        }
    }
}
