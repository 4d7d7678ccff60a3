/*
 * Writes and reads a versioned JSON export of style profiles and optional retouch settings, and
 * merges imported styles into an existing list. encode builds the JSON and then runs decode on its
 * own bytes, so an export that decode would reject throws instead of being returned. decode reads
 * at most MAX_BYTES, rejects bad UTF-8, limits nesting before parsing, and then checks the root,
 * each style and the retouch block against allowed keys and ranges. A failed check throws an
 * exception carrying a user-facing message. merge takes decode's result together with the current
 * styles and gives each added style a fresh id.
 */
package com.oblano.color.data

import com.oblano.color.model.BeautySettings
import com.oblano.color.model.Retouch
import com.oblano.color.model.StyleProfile
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object PortableData {
    /**
     * This is 2,097,152 bytes, enforced while the stream is read, so oversized input fails before
     * any decoding.
     */
    const val MAX_BYTES = 2 * 1024 * 1024
    const val MAX_STYLES = 100
    const val VERSION = 1
    const val FORMAT = "oblano-portable"

    /**
     * The name check repeats the one decode applies, so a bad name fails here with its own message
     * before the self-check runs.
     */
    fun encode(styles: List<StyleProfile>, retouch: BeautySettings?): ByteArray {
        require(styles.size <= MAX_STYLES) { "最多导出 $MAX_STYLES 个风格" }
        val styleArray = JSONArray()
        styles.forEach { style ->
            require(style.name.isNotBlank() && style.name.length <= 24 &&
                style.name.none(Char::isISOControl)) { "风格名称无效" }
            // Whatever toJson emits must also pass decode's style checks, or the self-check at the
            // end throws.
            styleArray.put(style.toJson())
        }
        // The exported bytes are decoded once so that every export can be imported again.
        return JSONObject().put("format", FORMAT).put("version", VERSION)
            .put("exportedAt", System.currentTimeMillis())
            .put("styles", styleArray).put("retouch", retouch?.toJson() ?: JSONObject.NULL)
            .toString(2).toByteArray(Charsets.UTF_8).also { decode(it.inputStream()) }
    }

    fun decode(input: InputStream): PortablePreferences {
        // REPORT makes malformed or unmappable bytes throw instead of being silently replaced.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(input.readBytesLimited())).toString()
        // Nesting is limited before JSONTokener runs, so deeply nested input is refused before any
        // recursive parsing.
        checkDepth(text)
        val tokener = JSONTokener(text)
        val root = tokener.nextValue() as? JSONObject
            ?: error("请选择 OblaNo 个人数据包")
        // nextClean returns 0 only at the end of input, so any visible character after the root
        // object, as in "{...} x", fails.
        require(tokener.nextClean() == 0.toChar()) { "数据包末尾包含多余内容" }
        require(root["format"] == FORMAT) { "请选择 OblaNo 个人数据包" }
        val rootKeys = setOf("format", "version", "exportedAt", "styles", "retouch")
        requireKeys(root, rootKeys)
        // The version must be a JSON number equal to 1: the number 1.0 passes, but the string "1"
        // fails the type check.
        require(root["version"] is Number && root.getDouble("version") == VERSION.toDouble()) {
            "不支持的数据包版本，请更新应用"
        }
        val styleArray = root.getJSONArray("styles")
        require(styleArray.length() <= MAX_STYLES) { "数据包最多包含 $MAX_STYLES 个风格" }
        // Collects ids as styles are checked, so a second style with the same id is rejected.
        val ids = mutableSetOf<String>()
        val styles = List(styleArray.length()) { index ->
            val item = styleArray.getJSONObject(index)
            requireKeys(item, setOf("version", "id", "name", "createdAt", "sampleCount",
                "swatch", "description", "params", "analysis"))
            item.integer("version", 1, 2)
            item.requireText("id", 64)
            item.requireText("name", 24)
            item.requireText("description", 1024, allowEmpty = true)
            item.integer("createdAt", 0, Long.MAX_VALUE)
            item.integer("sampleCount", 1, 64)
            item.integer("swatch", Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())
            val params = item.getJSONObject("params")
            requireKeys(params, setOf("version", "exposure", "contrast", "highlights", "shadows",
                "whites", "blacks", "temperature", "tint", "vibrance", "saturation", "sharpen",
                "denoise", "texture", "shadowGrade", "midtoneGrade", "highlightGrade",
                "gradeStrength", "vignette", "grain", "halation", "relightStrength", "relightX",
                "relightY", "relightWarmth", "bokehBlur", "bokehRadius", "frameStyle", "lut", "hsl",
                "curves", "masks", "retouch", "geometry", "repairs"))
            PresetTransfer.validateParams(params)
            // optJSONArray gives null for a missing or non-array value, and null == 0 is false, so
            // masks must be present as an empty array.
            require(params.optJSONArray("masks")?.length() == 0) {
                "风格数据包不能包含照片蒙版"
            }
            // repairs and retouch may be absent, but when present they must be empty or equal to a
            // default Retouch.
            if (params.has("repairs")) {
                require(params.getJSONArray("repairs").length() == 0) { "风格数据包不能包含照片修补笔迹" }
            }
            if (params.has("retouch")) {
                require(Retouch.fromJson(params.getJSONObject("retouch")) == Retouch()) {
                    "风格数据包不能包含人脸位置"
                }
            }
            // The rules are checked again on the parsed profile, so values as fromJson reads them
            // are held to the same limits.
            StyleProfile.fromJson(item).also { style ->
                require(style.id.matches(Regex("[A-Za-z0-9_-]{1,64}"))) { "风格标识无效" }
                require(ids.add(style.id)) { "数据包中存在重复风格标识" }
                require(style.name.isNotBlank() && style.name.length <= 24 &&
                    style.name.none(Char::isISOControl)) { "风格名称为空、过长或包含控制字符" }
                require(style.sampleCount in 1..64) { "风格参考数量无效" }
                require(style.params.masks.isEmpty() &&
                    style.params.retouch == Retouch()) { "风格数据包不能包含照片区域或人脸坐标" }
            }
        }
        // opt returns JSONObject.NULL for an explicit null, but plain null for a missing key,
        // which falls to the error branch, so the key is required.
        val retouch = when (val value = root.opt("retouch")) {
            JSONObject.NULL -> null
            is JSONObject -> {
                val required = setOf("smooth", "whiten", "eyes", "slim", "jaw",
                    "nose", "underEye", "eyeSpacing", "noseWidth", "mouthWidth")
                val optional = setOf("noseBridge", "noseTip", "leftEyeSize", "rightEyeSize")
                // Later contour keys are optional too and, like most, start at 0.
                val optionalPositive = setOf("cranialTop", "nasolabial", "contour", "brightEyesTeeth")
                // Unknown keys fail here; a missing required key fails below when value[key]
                // throws.
                requireKeys(value, required + optional + optionalPositive)
                (required + (optional + optionalPositive).filter(value::has)).forEach { key ->
                    val number = value[key] as? Number
                        ?: error("修图强度必须为数字")
                    // Signed adjustments may go down to -1, the others start at 0.
                    val minimum = if (key in setOf("eyes", "eyeSpacing", "noseWidth", "mouthWidth") + optional) -1.0 else 0.0
                    require(number.toDouble().isFinite() && number.toDouble() in minimum..1.0) {
                        "修图强度超出范围"
                    }
                }
                BeautySettings.fromJson(value)
            }
            else -> error("修图偏好格式无效")
        }
        return PortablePreferences(styles, retouch)
    }

    /**
     * Duplicates are found by comparing copies with id and createdAt blanked, so a re-imported
     * style counts as skipped, as does a repeat within the same import.
     */
    fun merge(
        incoming: PortablePreferences,
        currentStyles: List<StyleProfile>,
    ): PortableMergeResult {
        val existingIds = currentStyles.associateBy { it.id }.toMutableMap()
        // Styles are compared without id and creation time to skip duplicates.
        val existingContent = currentStyles.map {
            it.copy(id = "", createdAt = 0L)
        }.toMutableSet()
        var skipped = 0
        val added = incoming.styles.mapNotNull { style ->
            val content = style.copy(id = "", createdAt = 0L)
            if (!existingContent.add(content)) {
                skipped++
                return@mapNotNull null
            }
            // Each added style gets a new random id, while createdAt keeps the imported value.
            style.copy(id = "style_${UUID.randomUUID()}").also {
                existingIds[it.id] = it
            }
        }
        return PortableMergeResult(added, skipped)
    }

    /**
     * Accepts a number only if its value is whole and within min..max: 2.0 returns 2, while 3.5 or
     * an out-of-range value fails.
     */
    private fun JSONObject.integer(key: String, min: Long, max: Long): Long {
        val number = get(key) as? Number ?: error("数据包数值格式错误：$key")
        val value = number.toDouble()
        require(value.isFinite() && value >= min && value <= max &&
            value == number.toLong().toDouble()) { "数据包整数无效：$key" }
        return number.toLong()
    }

    /**
     * Length is counted in UTF-16 chars; blank text fails unless allowEmpty, and control
     * characters always fail.
     */
    private fun JSONObject.requireText(
        key: String,
        maximum: Int,
        allowEmpty: Boolean = false,
    ) {
        val value = get(key) as? String ?: error("数据包文字格式错误：$key")
        require(value.length <= maximum &&
            (allowEmpty || value.isNotBlank()) &&
            value.none(Char::isISOControl)) { "数据包文字为空、过长或包含控制字符：$key" }
    }

    /**
     * Only rejects keys outside allowed; it does not require any key to be present.
     */
    private fun requireKeys(json: JSONObject, allowed: Set<String>) {
        json.keys().forEach { key ->
            require(key in allowed) { "数据包包含当前版本不支持的字段，请更新应用" }
        }
    }

    private fun InputStream.readBytesLimited(): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = read(buffer)
            if (count < 0) break
            // The size is checked before writing: exactly 2,097,152 bytes pass, one more byte
            // fails.
            require(output.size() + count <= MAX_BYTES) { "数据包不能超过 2 MiB" }
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    // Limits bracket nesting outside string literals and comments before the JSON is parsed.
    private fun checkDepth(text: String) {
        // Counts open brackets outside strings and comments; a 17th nested level fails.
        var depth = 0
        var quote: Char? = null
        var escaped = false
        var skipTo = 0
        // True where a name or value may start: at the beginning and after [ { , : ; =.
        var valueStart = true
        text.forEachIndexed { index, char ->
            if (index < skipTo) return@forEachIndexed
            when {
                quote != null -> when {
                    // The character after a backslash cannot close the string.
                    escaped -> escaped = false
                    char == '\\' -> escaped = true
                    char == quote -> quote = null
                }
                // JSONTokener skips #, // and /* */ comments, wherever a string is not open.
                char == '#' || text.startsWith("//", index) -> skipTo = text.indexOfAny(charArrayOf('\n', '\r'), index).let { if (it < 0) text.length else it }
                // An unclosed block comment skips to the end of the text.
                text.startsWith("/*", index) -> skipTo = text.indexOf("*/", index + 2).let { if (it < 0) text.length else it + 2 }
                // Single quotes also open a string, because JSONTokener accepts single-quoted
                // strings; either quote opens one only where a name or value starts.
                (char == '"' || char == '\'') && valueStart -> quote = char
                char == '{' || char == '[' -> require(++depth <= 16) { "数据包嵌套过深" }
                char == '}' || char == ']' -> depth--
            }
            // Only visible characters outside strings and comments update this; in {"a":"b"} the
            // quote after the colon opens a string, but in ab"c the quote does not.
            if (quote == null && index >= skipTo && char !in " \t\n\r") valueStart = char in "[{,:;="
        }
    }
}
