/*
 * Holds a 3D color lookup table and converts it between a binary form and the text .cube format.
 * writeTo emits magic bytes, a length-prefixed UTF-8 JSON header and then a count followed by the
 * raw floats. readFrom reads that same layout back and rejects any header field or value outside
 * the limits. parseCube collects keywords and data rows from .cube text line by line, checks size,
 * domain and row count, and assigns a random id. reference yields a lightweight LutRef for use
 * elsewhere.
 */
package com.oblano.color.model

import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both factories guarantee values.size equals size*size*size*3, three floats per RGB entry; for
 * example, size 33 gives 107811 floats.
 */
class LutProfile(
    val id: String,
    val title: String,
    val size: Int,
    val domainMin: FloatArray,
    val domainMax: FloatArray,
    val values: FloatArray,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Intensity is clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0; this matches the range
     * LutRef.fromJson accepts.
     */
    fun reference(intensity: Float = 1f) = LutRef(id, title, intensity.coerceIn(0f, 1f))

    // Layout: magic, JSON metadata length and bytes, value count, then the raw floats.
    fun writeTo(output: DataOutputStream) {
        val metadata = JSONObject()
            .put("id", id).put("title", title).put("size", size).put("createdAt", createdAt)
            .put("domainMin", JSONArray().apply { domainMin.forEach { put(it.toDouble()) } })
            .put("domainMax", JSONArray().apply { domainMax.forEach { put(it.toDouble()) } })
            .toString().toByteArray(Charsets.UTF_8)
        // Write order must match readFrom exactly, since the reader has no field tags beyond the
        // JSON header.
        output.write(MAGIC)
        // The prefix is the UTF-8 byte count, not the character count; readFrom accepts only
        // 2..4096.
        output.writeInt(metadata.size)
        output.write(metadata)
        // The count lets readFrom check the payload against size before reading any floats.
        output.writeInt(values.size)
        values.forEach(output::writeFloat)
    }

    companion object {
        const val MAX_ENTRIES = 32
        /**
         * Equal to 2 MiB, compared against the UTF-8 encoded length of the .cube text.
         */
        const val MAX_FILE_BYTES = 2097152
        const val MAX_SIZE = 33
        private const val MAX_TITLE_LENGTH = 64

        val MAGIC = "LFA3DLUT1\n".toByteArray(Charsets.US_ASCII)

        fun readFrom(input: DataInputStream): LutProfile {
            val magic = ByteArray(MAGIC.size)
            input.readFully(magic)
            require(magic.contentEquals(MAGIC)) { "LUT 文件格式无效" }
            val metadataSize = input.readInt()
            // Bounding the header length before allocating keeps a corrupt prefix from forcing a
            // huge buffer.
            require(metadataSize in 2..4096) { "LUT 头长度无效" }
            val metadata = ByteArray(metadataSize).also(input::readFully)
            val json = JSONObject(metadata.toString(Charsets.UTF_8))
            val id = json.getString("id")
            // The id must be "lut_" plus 8 to 48 letters, digits, underscores or dashes; ids made
            // by parseCube (lut_ plus 24 hex chars) fit.
            require(Regex("lut_[A-Za-z0-9_-]{8,48}").matches(id)) { "LUT 标识无效" }
            val title = json.getString("title")
            require(title.length in 1..MAX_TITLE_LENGTH && title.none(Char::isISOControl)) { "LUT 名称无效" }
            val size = json.getInt("size")
            require(size in 2..MAX_SIZE) { "LUT 尺寸无效" }
            val minArray = json.getJSONArray("domainMin")
            val maxArray = json.getJSONArray("domainMax")
            require(minArray.length() == 3 && maxArray.length() == 3) { "LUT 域无效" }
            val domainMin = FloatArray(3) { index -> minArray.getDouble(index).toFloat() }
            val domainMax = FloatArray(3) { index -> maxArray.getDouble(index).toFloat() }
            requireDomain(domainMin, domainMax)
            val count = input.readInt()
            // Checked before the array is allocated; size 2 requires exactly 24 floats.
            require(count == size * size * size * 3) { "LUT 数据数量无效" }
            val values = FloatArray(count) {
                val value = input.readFloat()
                // Values are checked as they are read, so the first out-of-range float aborts the
                // load.
                require(value.isFinite() && value in 0f..1f) { "LUT 数据超出范围" }
                value
            }
            // A missing createdAt becomes 0 rather than the current time.
            return LutProfile(id, title, size, domainMin, domainMax, values, json.optLong("createdAt", 0L))
        }

        fun parseCube(text: String, titleFallback: String): LutProfile {
            // Because the limit uses UTF-8 bytes, multibyte characters count more than once.
            require(text.toByteArray(Charsets.UTF_8).size <= MAX_FILE_BYTES) { "LUT 文件不能超过 2 MiB" }
            // The default title comes from the file name minus its last extension, so
            // "warm.film.cube" becomes "warm.film".
            var title = titleFallback.substringBeforeLast('.').trim().take(MAX_TITLE_LENGTH)
            var size = 0
            var domainMin = floatArrayOf(0f, 0f, 0f)
            var domainMax = floatArrayOf(1f, 1f, 1f)
            var minFound = false
            var maxFound = false
            val values = ArrayList<Float>()
            text.lineSequence().forEachIndexed { lineIndex, rawLine ->
                val line = rawLine.substringBefore('#').trim()
                if (line.isEmpty()) return@forEachIndexed
                val parts = line.split(Regex("\\s+"))
                // Locale.US keeps keyword matching independent of the device locale's case rules.
                when (parts[0].uppercase(Locale.US)) {
                    "TITLE" -> {
                        // Taking the rest of the raw line keeps inner spaces, so TITLE "Warm Film"
                        // yields Warm Film.
                        title = line.removePrefix(parts[0]).trim().trim('"')
                        require(title.isNotBlank() && title.length <= MAX_TITLE_LENGTH && title.none(Char::isISOControl)) {
                            "LUT 标题无效（第 ${lineIndex + 1} 行）"
                        }
                    }
                    "LUT_3D_SIZE" -> {
                        // A size of 0 means no size line has been seen yet, so a second
                        // LUT_3D_SIZE is rejected.
                        require(size == 0 && parts.size == 2) { "LUT 尺寸重复或格式错误（第 ${lineIndex + 1} 行）" }
                        size = parts[1].toIntOrNull() ?: error("LUT 尺寸不是整数（第 ${lineIndex + 1} 行）")
                        require(size in 2..MAX_SIZE) { "LUT 尺寸必须为 2～33" }
                    }
                    "DOMAIN_MIN" -> {
                        require(!minFound && parts.size == 4) { "DOMAIN_MIN 重复或格式错误" }
                        domainMin = parseTriplet(parts, lineIndex)
                        minFound = true
                    }
                    "DOMAIN_MAX" -> {
                        require(!maxFound && parts.size == 4) { "DOMAIN_MAX 重复或格式错误" }
                        domainMax = parseTriplet(parts, lineIndex)
                        maxFound = true
                    }
                    "LUT_1D_SIZE", "LUT_1D_INPUT_RANGE", "LUT_3D_INPUT_RANGE" ->
                        error("当前只支持标准 0～1 域的三维 .cube（第 ${lineIndex + 1} 行）")
                    else -> {
                        // Unrecognized keyword lines also land here and fail on the token count or
                        // number parsing.
                        require(size > 0) { "LUT 数据出现在尺寸声明之前（第 ${lineIndex + 1} 行）" }
                        require(parts.size == 3) { "LUT 数据行需要 3 个数值（第 ${lineIndex + 1} 行）" }
                        // Floats are appended in file order and are never reordered.
                        parts.forEach {
                            val value = it.toFloatOrNull() ?: error("LUT 数据不是数字（第 ${lineIndex + 1} 行）")
                            require(value.isFinite() && value in 0f..1f) { "LUT 数据超出 0～1（第 ${lineIndex + 1} 行）" }
                            values.add(value)
                        }
                    }
                }
            }
            require(size > 0) { "LUT 缺少 LUT_3D_SIZE" }
            requireDomain(domainMin, domainMax)
            // For example, size 2 needs 8 rows (24 floats); the message reports values.size / 3 as
            // the row count.
            require(values.size == size * size * size * 3) {
                "LUT 需要 ${size * size * size} 行数据，实际 ${values.size / 3} 行"
            }
            // The UUID without dashes has 32 hex chars; keeping 24 gives a 28-char id that
            // readFrom's pattern accepts.
            val id = "lut_" + UUID.randomUUID().toString().replace("-", "").take(24)
            // The fallback name covers a title that is blank after trimming.
            return LutProfile(id, title.ifBlank { "未命名 LUT" }, size, domainMin, domainMax, values.toFloatArray())
        }

        /**
         * Reads parts[1] through parts[3] as the three channels; callers have already checked that
         * there are four tokens.
         */
        private fun parseTriplet(parts: List<String>, lineIndex: Int): FloatArray =
            FloatArray(3) { channel ->
                val value = parts[channel + 1].toFloatOrNull() ?: error("LUT 域不是数字（第 ${lineIndex + 1} 行）")
                require(value.isFinite()) { "LUT 域必须有限（第 ${lineIndex + 1} 行）" }
                value
            }

        /**
         * Max must be strictly greater than min on every channel, so equal bounds are rejected.
         */
        private fun requireDomain(min: FloatArray, max: FloatArray) {
            require(min.size == 3 && max.size == 3) { "LUT 域必须包含三个通道" }
            for (index in 0..2) {
                require(
                    min[index].isFinite() && max[index].isFinite() && max[index] > min[index]
                ) { "LUT DOMAIN_MAX 必须大于 DOMAIN_MIN" }
            }
        }
    }
}
