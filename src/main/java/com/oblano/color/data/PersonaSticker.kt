/*
 * Converts a sticker's id, tag and file path to JSON and back.
 */
package com.oblano.color.data

import java.io.File
import org.json.JSONObject

data class PersonaSticker(
    val id: String,
    val tag: String,
    /** 表情文件路径 */
    val path: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("tag", tag)
        .put("path", path)

    companion object {
        // Returns null for a missing id or path, or for a path that is not an existing file; a
        // blank tag gets a default and is cut to 12 characters.
        fun fromJson(o: JSONObject): PersonaSticker? {
            val id = o.optString("id").trim()
            val tag = o.optString("tag").trim().ifEmpty { "表情" }
            val path = o.optString("path").trim()
            if (id.isEmpty() || path.isEmpty() || !File(path).isFile) return null
            return PersonaSticker(id, tag.take(12), path)
        }
    }
}
