/*
 * Keeps analytics settings and a capped event queue as versioned JSON in two AtomicFiles under the
 * app's files directory. Each public method is synchronized and re-reads its file, so every change
 * is a full read, modify and rewrite. Unreadable settings become a fresh install id that is saved
 * at once, while an unreadable queue reads as empty. Events appended with a random id are read
 * back by pendingEvents and deleted by id through remove.
 */
package com.oblano.color.analytics

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StatsStore(context: Context) {
    private val directory = File(context.filesDir, "stats").apply { mkdirs() }
    private val settingsFile = AtomicFile(File(directory, "settings.json"))
    private val queueFile = AtomicFile(File(directory, "queue.json"))

    // Missing, unreadable or invalid settings fall back to a fresh install id.
    @Synchronized
    fun loadSettings(): StatsSettings =
        runCatching {
            // Any exception here, including a failed require on the version or the id, makes
            // runCatching yield null and triggers the fallback below.
            readText(settingsFile)?.let { JSONObject(it).run {
                require(optInt("version", 1) == 1) { "不支持的统计设置版本" }
                StatsSettings(optString("installId").also { id ->
                    require(INSTALL_ID.matches(id)) { "安装标识无效" }
                }, optBoolean("enabled", false), optBoolean("installReported", false),
                    optLong("lastUploadAt", 0), optBoolean("lastUploadOk", false))
            } }
        }.getOrNull().let { loaded ->
            loaded ?: StatsSettings("inst-${UUID.randomUUID()}", false, false, 0L, false).also(::writeSettings)
        }

    @Synchronized
    fun updateSettings(change: StatsSettings.() -> StatsSettings): StatsSettings =
        loadSettings().change().also(::writeSettings)

    @Synchronized
    @Throws(JSONException::class)
    fun append(name: String, timestamp: Long, props: Map<String, Any>): Boolean {
        val events = readQueue().toMutableList()
        // Drops the oldest entries so the queue holds at most MAX_EVENTS after the add: with 500
        // stored, one is removed and 500 remain.
        if (events.size >= MAX_EVENTS) events.subList(0, events.size - MAX_EVENTS + 1).clear()
        events += JSONObject().put("id", UUID.randomUUID().toString()).put("name", name)
            .put("ts", timestamp).put("props", propsJson(props))
        writeQueue(events)
        // Always true once written, because write failures propagate as exceptions instead.
        return true
    }

    @Synchronized
    fun pendingEvents(): List<JSONObject> = readQueue()

    @Synchronized
    fun pendingCount(): Int = readQueue().size

    @Synchronized
    fun remove(ids: Set<String>) {
        if (ids.isEmpty()) return
        writeQueue(readQueue().filterNot { ids.contains(it.optString("id")) })
    }

    @Synchronized
    fun clearQueue() {
        // The base file or its backup counts as present, and delete removes both.
        if (queueFile.baseFile.exists() || File(queueFile.baseFile.path + ".bak").exists()) queueFile.delete()
    }

    @Synchronized
    fun resetIdentity(): StatsSettings {
        clearQueue()
        if (settingsFile.baseFile.exists() || File(settingsFile.baseFile.path + ".bak").exists()) settingsFile.delete()
        return loadSettings()
    }

    private fun readQueue(): List<JSONObject> = runCatching {
        // A missing file, bad JSON or a version other than 1 all yield an empty queue, so the next
        // append starts the file over.
        val json = readText(queueFile)?.let(::JSONObject) ?: return emptyList()
        if (json.optInt("version", 1) != 1) return emptyList()
        val array = json.optJSONArray("events") ?: JSONArray()
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }.filter {
            // Entries with no id, no name or a timestamp of zero or less are dropped.
            it.optString("id").isNotEmpty() && it.optString("name").isNotEmpty() && it.optLong("ts") > 0L
        }
    }.getOrElse { emptyList() }

    private fun writeQueue(events: List<JSONObject>) {
        val array = JSONArray(); events.forEach(array::put)
        writeText(queueFile, JSONObject().put("version", 1).put("events", array).toString())
    }

    private fun writeSettings(settings: StatsSettings) {
        writeText(settingsFile, JSONObject().put("version", 1)
            .put("installId", settings.installId).put("enabled", settings.enabled)
            .put("installReported", settings.installReported).put("lastUploadAt", settings.lastUploadAt)
            .put("lastUploadOk", settings.lastUploadOk).toString())
    }

    @Throws(IOException::class)
    private fun readText(file: AtomicFile): String? {
        // The backup is checked too, because openRead recovers from it when the base file is gone.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return null
        return file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    @Throws(IOException::class)
    private fun writeText(file: AtomicFile, text: String) {
        val stream = file.startWrite()
        // failWrite discards the partial write so the old contents stay, and the error is
        // rethrown.
        try { stream.write(text.toByteArray(Charsets.UTF_8)); file.finishWrite(stream) } catch (error: Throwable) {
            file.failWrite(stream); throw error
        }
    }

    @Throws(JSONException::class)
    private fun propsJson(props: Map<String, Any>): JSONObject = JSONObject().apply {
        // Only the first MAX_PROPS entries are considered, so skipped ones still use slots. Keys
        // must match KEY_PATTERN, other value types are ignored, non-finite numbers are dropped
        // and strings are cut to MAX_TEXT characters.
        props.entries.take(MAX_PROPS).forEach { (key, value) ->
            if (KEY_PATTERN.matches(key)) when (value) {
                is Boolean, is Int, is Long -> put(key, value)
                is Float -> if (value.isFinite()) put(key, value.toDouble())
                is Double -> if (value.isFinite()) put(key, value)
                is String -> put(key, value.take(MAX_TEXT))
            }
        }
    }
    private companion object {
        const val MAX_EVENTS = 500
        const val MAX_PROPS = 24
        const val MAX_TEXT = 120
        val INSTALL_ID = Regex("^[A-Za-z0-9_-]{8,64}$")
        /**
         * A key starts with a lowercase letter and is at most 32 characters long.
         */
        val KEY_PATTERN = Regex("^[a-z][a-z0-9_]{0,31}$")
    }
}
