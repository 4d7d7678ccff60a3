/*
 * Serializes a preset library to a JSON backup, checks and parses such backups, and merges an
 * imported library into the current one. encode builds the JSON and then runs decode on its own
 * bytes, so an export that decode would reject throws instead of being returned. decode works in
 * stages: a byte cap, strict UTF-8, a nesting-depth scan, JSON parsing, then per-preset checks
 * ending in validateParams before Preset.fromJson. merge matches presets by content and gives new
 * ones fresh ids. Built-in ids are reserved: a backup may favorite them but may not define a
 * preset with one.
 */
package com.oblano.color.data

import com.oblano.color.model.EditParams
import com.oblano.color.model.Geometry
import com.oblano.color.model.HslRanges
import com.oblano.color.model.LutRef
import com.oblano.color.model.Preset
import com.oblano.color.model.Presets
import com.oblano.color.model.Retouch
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object PresetTransfer {
    const val MAX_BYTES = 1048576
    const val MAX_PRESETS = 100
    private val builtInIds = Presets.BUILT_IN.map { it.id }.toSet()

    fun encode(library: PresetLibrary): ByteArray {
        // Favorites whose ids are neither in the library nor built-in are dropped, since decode
        // would reject them; sorting gives the same output for the same set.
        val ids = library.presets.map { it.id }.toSet() + builtInIds
        val root = JSONObject()
            .put("format", "oblano-presets").put("version", 1)
            .put("presets", JSONArray().apply { library.presets.forEach { put(it.toJson()) } })
            .put("favorites", JSONArray(library.favorites.filter(ids::contains).sorted()))
        val bytes = root.toString(2).toByteArray(Charsets.UTF_8)
        decode(bytes.inputStream()) // Fails if decode would reject this export.
        return bytes
    }

    fun decode(input: InputStream): PresetLibrary {
        val bytes = readBytesLimited(input)
        // REPORT makes invalid byte sequences throw instead of being replaced with substitute
        // characters.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
        // The depth scan runs on the raw text before JSONTokener, so deeply nested input is
        // refused before the parser walks into it.
        checkDepth(text)
        val tokener = JSONTokener(text)
        val root = when (val value = tokener.nextValue()) {
            is JSONObject -> value; else -> error("请选择 OblaNo 预设备份文件")
        }
        // nextClean returns 0 only at end of input, so anything after the root object, such as a
        // second object, rejects the file.
        require(tokener.nextClean() == 0.toChar()) { "备份文件末尾包含多余内容" }
        require(root.get("format") == "oblano-presets") { "请选择 OblaNo 预设备份文件" }
        root.requireVersion(1)
        val entries = root.getJSONArray("presets")
        require(entries.length() <= MAX_PRESETS) { "每份备份最多 100 个预设" }
        val userIds = mutableSetOf<String>()
        val presets = buildList(entries.length()) { for (i in 0 until entries.length()) {
            val item = entries.getJSONObject(i)
            item.requireVersion(1)
            val id = item.requireText("id", 128)
            // userIds.add returns false for a repeated id, so one check catches both cases; with
            // two entries using id "a", the second fails.
            require(id !in builtInIds && userIds.add(id)) { "备份中存在重复或保留的预设标识" }
            item.requireText("name", 24); item.requireText("description", 512, allowEmpty = true)
            // The is-Boolean checks accept only real JSON booleans, so strings or numbers fail.
            require(item.get("includeExposure") is Boolean && item.get("includeWhiteBalance") is Boolean) { "预设选项必须为布尔值" }
            validateParams(item.getJSONObject("params"))
            add(Preset.fromJson(item))
        } }
        val favoriteArray = root.getJSONArray("favorites")
        // The cap is every built-in plus the largest allowed user count; duplicate ids in the
        // array collapse in toSet below.
        require(favoriteArray.length() <= builtInIds.size + MAX_PRESETS) { "收藏数量过多" }
        val favorites = buildList(favoriteArray.length()) { for (i in 0 until favoriteArray.length()) {
            val id = favoriteArray.get(i) as? String ?: error("收藏标识必须为字符串")
            require(id in userIds || id in builtInIds) { "收藏指向不存在的预设" }
            add(id)
        } }.toSet()
        return PresetLibrary(presets, favorites)
    }

    fun merge(current: PresetLibrary, incoming: PresetLibrary): PresetImportResult {
        // The content key is a copy with an empty id and no repairs, so presets differing only in
        // id or repairs map to the same entry.
        val seen = current.presets.associateBy { it.copy(id = "", params = it.params.copy(repairs = emptyList())) }.toMutableMap()
        val imported = mutableListOf<Preset>()
        val favorites = current.favorites.toMutableSet()
        // Only built-in favorites carry over directly; user favorites are remapped to resolved ids
        // in the loop.
        favorites += incoming.favorites.intersect(builtInIds)
        for (preset in incoming.presets) {
            val key = preset.copy(id = "", params = preset.params.copy(repairs = emptyList())) // Content key ignoring id and repairs.
            // Each new preset goes into seen, so duplicates within incoming also collapse.
            // Example: three incoming, one matching current and two equal to each other, gives
            // imported 1 and skipped 2.
            val resolved = seen[key] ?: preset.copy(id = "user_${UUID.randomUUID()}").also {
                seen[key] = it; imported += it
            }
            // Favorite status follows the preset to its resolved id, whether reused or new.
            if (preset.id in incoming.favorites) favorites += resolved.id
        }
        return PresetImportResult(
            PresetLibrary(imported + current.presets, favorites),
            imported.size, incoming.presets.size - imported.size,
        )
    }

    /**
     * Rejects photo-specific content (repairs, non-identity geometry, retouch, masks) and
     * range-checks values, adding checks by params version; a failure throws.
     */
    internal fun validateParams(params: JSONObject) {
        require(!params.has("repairs") || params.getJSONArray("repairs").length() == 0) { "备份不能包含照片修补笔迹" }
        if (params.has("geometry")) require(Geometry.fromJson(params.getJSONObject("geometry")).isIdentity) { "预设或风格备份不能包含照片构图" }
        // optInt gives 0 when version is missing, so this passes and the version check below
        // rejects it.
        require(params.optInt("version") < 5 || params.has("geometry")) { "配方缺少构图版本" }
        val version = params.get("version") as? Number
        // Version must be a whole number from 3 to CURRENT_VERSION; 4.0 passes and 4.5 fails the
        // remainder test.
        require(version != null && version.toDouble() in 3.0..EditParams.CURRENT_VERSION.toDouble() && version.toDouble() % 1.0 == 0.0) { "不支持的配方版本" }
        if (params.getInt("version") >= 4) require(Retouch.fromJson(params.getJSONObject("retouch")) == Retouch()) { "预设备份不能包含照片修图区域" }
        number(params.get("exposure"), -5.0, 5.0)
        listOf("contrast", "highlights", "shadows", "whites", "blacks",
               "temperature", "tint", "vibrance", "saturation").forEach { number(params.get(it), -1.0, 1.0) }
        // Fields from later versions are checked only at or above that version, so older params
        // need not contain them.
        if (params.getInt("version") >= 6) listOf("sharpen", "denoise", "texture").forEach { number(params.get(it), 0.0, 1.0) }
        if (params.getInt("version") >= 7) {
            listOf("shadowGrade", "midtoneGrade", "highlightGrade").forEach { number(params.get(it), -1.0, 1.0) }
            listOf("gradeStrength", "vignette", "grain").forEach { number(params.get(it), 0.0, 1.0) }
        }
        // The lut is optional and may be JSON null; it is only parsed and the result is discarded.
        if (params.getInt("version") >= 9 && params.has("lut") && params.get("lut") != JSONObject.NULL)
            LutRef.fromJson(params.getJSONObject("lut"))
        val hsl = params.getJSONArray("hsl")
        require(hsl.length() == HslRanges.COUNT) { "HSL 必须包含 8 个色彩区间" }
        for (i in 0 until hsl.length()) {
            val band = hsl.getJSONObject(i)
            listOf("hue", "sat", "lum").forEach { number(band.get(it), -1.0, 1.0) }
        }
        val curves = params.getJSONObject("curves")
        for (name in listOf("master", "red", "green", "blue")) {
            val points = curves.getJSONArray(name)
            require(points.length() in 2..64) { "每条曲线需要 2～64 个控制点" }
            // Starting at -1 lets a first x of 0 pass the increasing check.
            var previousX = -1.0f
            for (i in 0 until points.length()) {
                val pair = points.getJSONArray(i)
                require(pair.length() == 2) { "曲线控制点格式错误" }
                val x = number(pair.get(0), 0.0, 1.0).toFloat()
                number(pair.get(1), 0.0, 1.0)
                // Points [[0,0],[0.5,0.6],[1,1]] pass; [[0,0],[0,0.5],[1,1]] fail because the
                // second x is not greater.
                require(x > previousX) { "曲线横坐标必须严格递增" }
                require(i != 0 || x == 0.0f) { "曲线起点横坐标必须为 0" }
                require(i != points.length() - 1 || x == 1.0f) { "曲线终点横坐标必须为 1" }
                previousX = x
            }
        }
        // masks must be present and empty, and localMask must be absent.
        require(params.getJSONArray("masks").length() == 0 && !params.has("localMask")) { "预设备份不能包含照片蒙版" }
    }

    private fun JSONObject.requireVersion(expected: Int) {
        // The version must be numeric and equal: 1.0 passes and the string "1" fails.
        require(get("version") is Number && getDouble("version") == expected.toDouble()) { "不支持的备份或配方版本，请更新应用或重新导出" }
    }
    private fun JSONObject.requireText(name: String, limit: Int, allowEmpty: Boolean = false): String {
        val value = get(name) as? String ?: error("预设文字格式错误：$name")
        // length counts UTF-16 chars; allowEmpty still applies the length and control-character
        // checks.
        require(value.length <= limit && (allowEmpty || value.isNotBlank()) && value.none(Character::isISOControl)) { "预设文字为空、过长或包含控制字符：$name" }
        return value
    }
    private fun number(value: Any?, minimum: Double, maximum: Double): Double {
        val number = value as? Number ?: throw IllegalArgumentException("调色参数必须为数字")
        val raw = number.toDouble()
        require(!raw.isInfinite() && !raw.isNaN() && raw in minimum..maximum) { "调色参数超出有效范围" }
        return raw
    }
    private fun readBytesLimited(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream(); val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer); if (read < 0) return output.toByteArray()
            // Checked before writing, so the buffer never exceeds MAX_BYTES; a file of exactly
            // MAX_BYTES is accepted.
            require(output.size() + read <= MAX_BYTES) { "备份文件不能超过 1 MiB" }
            output.write(buffer, 0, read)
        }
    }
    // Rejects bracket nesting deeper than 16 levels, ignoring brackets inside quoted strings and
    // comments. As in JSONTokener, a quote opens a string only where a name or value starts.
    private fun checkDepth(text: String) {
        // valueStart is true at the start and after a structural character, and is used to decide
        // whether a quote opens a string.
        var depth = 0; var quote: Char? = null; var escaped = false; var skipTo = 0; var valueStart = true
        for ((index, char) in text.withIndex()) {
            if (index < skipTo) continue
            if (quote != null) {
                if (escaped) escaped = false else if (char == '\\') escaped = true else if (char == quote) quote = null
                continue
            }
            when {
                // A line comment is skipped to the next line break, or to the end when none
                // follows.
                char == '#' || text.startsWith("//", index) -> skipTo = text.indexOfAny(charArrayOf('\n', '\r'), index).let { if (it < 0) text.length else it }
                // A block comment is skipped past its closing marker; an unclosed one skips the
                // rest of the text.
                text.startsWith("/*", index) -> skipTo = text.indexOf("*/", index + 2).let { if (it < 0) text.length else it + 2 }
                (char == '"' || char == '\'') && valueStart -> quote = char
                char == '[' || char == '{' -> { if (++depth > 16) throw IllegalArgumentException("备份文件嵌套过深") }
                char == ']' || char == '}' -> depth--
            }
            // Skipped text and whitespace leave valueStart unchanged; in a'b the quote follows a
            // letter, so it opens no string.
            if (index >= skipTo && char !in " \t\n\r") valueStart = char in "[{,:;="
        }
    }
}
