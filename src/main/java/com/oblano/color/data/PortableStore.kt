/*
 * Imports a portable bundle of styles and an optional retouch preference as one recoverable unit,
 * and snapshots the same data for export. Under a PersonalDataLock transaction, import validates
 * and merges the bundle, journals the added ids and prior preference text, then writes. Deleting
 * the journal commits the import, and any exception runs PersonalDataLock.recover before
 * rethrowing.
 */
package com.oblano.color.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class PortableStore(
    private val context: Context,
    private val afterStyleWrite: (Int) -> Unit = {},
) {
    fun snapshot() = PersonalDataLock.access(context) { PortablePreferences(StyleStore(context).listForTransfer(), RetouchPreferenceStore(context).load()) }

    fun import(incoming: PortablePreferences, replaceRetouch: Boolean): PortableMergeResult =
        PersonalDataLock.transaction(context) {
            // Round-trips the incoming data through encode and decode before any write, so a
            // failure here aborts with storage untouched.
            PortableData.decode(PortableData.encode(incoming.styles, incoming.retouch).inputStream())
            val store = StyleStore(context)
            val result = PortableData.merge(incoming, store.listForTransfer())
            // Rejects the import when existing styles plus the merged additions would exceed
            // PortableData.MAX_STYLES.
            require(store.listForTransfer().size + result.additions.size <= PortableData.MAX_STYLES) { "导入后风格总数超过 100，请先整理风格库" }
            val file = AtomicFile(File(context.filesDir, "retouch_preference.json"))
            RetouchPreferenceStore(context).load()
            val previousText = if (file.exists()) file.openRead().bufferedReader().use { it.readText() } else null
            require(previousText == null || previousText.length <= 16_384) { "现有修图偏好异常，未修改数据" }
            // restorePreference is true only when the preference is actually overwritten below.
            val journal = JSONObject().put("version", 1).put("addedIds", JSONArray(result.additions.map { it.id })).put("restorePreference", replaceRetouch && incoming.retouch != null).put("previousPreference", previousText ?: JSONObject.NULL)
            val journalFile = PersonalDataLock.journal(context)
            PersonalDataLock.write(journalFile, journal.toString().toByteArray(Charsets.UTF_8))
            try {
                result.additions.forEachIndexed { index, style ->
                    check(store.load(style.id) == null) { "风格标识冲突，请重试" }
                    check(store.save(style)) { "风格保存失败，请释放空间后重试" }
                    afterStyleWrite(index + 1)
                }
                if (replaceRetouch) incoming.retouch?.let(RetouchPreferenceStore(context)::save)
                afterStyleWrite(-1)
                journalFile.delete()
                // A journal that survives deletion counts as a failure and also goes through
                // recovery.
                check(!journalFile.exists()) { "无法提交个人数据包" }
                result
            } catch (error: Exception) {
                try { PersonalDataLock.recover(context) } catch (recovery: Exception) { throw IllegalStateException("导入中断，恢复尚未完成；现有数据保留，请释放空间后重开", recovery) }
                throw error
            }
        }
}

/**
 * Counts an AtomicFile as present if either its base file or its .bak backup exists.
 */
fun AtomicFile.exists() = baseFile.exists() || File("${baseFile.path}.bak").exists()
