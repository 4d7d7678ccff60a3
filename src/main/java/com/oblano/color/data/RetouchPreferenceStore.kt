/*
 * Persists the default beauty settings as one JSON file shaped {version: 1, settings: ...}. Writes
 * go through AtomicFile, and each load, save and clear runs inside PersonalDataLock.access.
 */
package com.oblano.color.data

import android.content.Context
import android.util.AtomicFile
import com.oblano.color.model.BeautySettings
import java.io.File
import org.json.JSONObject

/** Stores beauty defaults in a version-tagged JSON file. */
class RetouchPreferenceStore(private val context: Context) {
    private val file = AtomicFile(File(context.filesDir, "retouch_preference.json"))

    /**
     * Returns null when nothing has been saved; a file with any version other than 1 throws
     * instead of being read.
     */
    fun load(): BeautySettings? = PersonalDataLock.access(context) {
        if (!file.exists()) return@access null
        file.openRead().bufferedReader(Charsets.UTF_8).use { reader ->
            val root = JSONObject(reader.readText())
            require(root.getInt("version") == 1) { "不支持的修图偏好版本" }
            BeautySettings.fromJson(root.getJSONObject("settings"))
        }
    }

    fun save(settings: BeautySettings) {
        PersonalDataLock.access(context) {
            val stream = file.startWrite()
            // If writing or finishing fails, failWrite discards the partial write so the previous
            // file stays, and the error is then rethrown.
            runCatching {
                stream.write(JSONObject().put("version", 1).put("settings", settings.toJson()).toString().toByteArray(Charsets.UTF_8))
                file.finishWrite(stream)
            }.onFailure { file.failWrite(stream); throw it }
        }
    }

    fun clear() {
        PersonalDataLock.access(context) { file.delete(); check(!file.exists()) { "无法清除修图偏好" } }
    }
}
