/*
 * Loads and saves the whole preset library as one JSON document in app storage through AtomicFile.
 * load returns an empty library when no file exists, and throws on a wrong version or malformed
 * JSON. save rewrites the complete document each time.
 */
package com.oblano.color.data

import android.content.Context
import android.util.AtomicFile
import com.oblano.color.model.Preset
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject

/**
 * 预设库 JSON 持久化（单文件）。
 *
 * 格式：`{"version":1,"presets":[...],"favorites":[...]}`，`version` 须为 1。
 */
class PresetStore(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "preset_library.json"))

    fun load(): PresetLibrary {
        val text = try {
            file.openRead().bufferedReader().use { it.readText() }
        } catch (_: FileNotFoundException) {
            // A missing file is not an error and yields an empty library with no favorites.
            return PresetLibrary()
        }
        val root = JSONObject(text)
        require(root.getInt("version") == 1) { "不支持的预设库版本" }
        val array = root.getJSONArray("presets")
        // Duplicate favorite strings collapse into the set.
        val favorites = root.getJSONArray("favorites").let { favoriteArray -> List(favoriteArray.length()) { favoriteArray.getString(it) }.toSet() }
        return PresetLibrary((0 until array.length()).map { Preset.fromJson(array.getJSONObject(it)) }, favorites)
    }

    fun save(library: PresetLibrary) {
        val root = JSONObject()
        root.put("version", 1)
        val array = JSONArray()
        for (preset in library.presets) array.put(preset.toJson())
        root.put("presets", array)
        root.put("favorites", JSONArray(library.favorites.toList()))
        val out = file.startWrite()
        try {
            out.write(root.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (e: Throwable) {
            file.failWrite(out)
            throw e
        }
    }
}
