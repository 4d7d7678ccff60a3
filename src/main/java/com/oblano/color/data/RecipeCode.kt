/*
 * Turns an EditParams into a shareable text code and back. encode strips the image-specific
 * fields, wraps the title and params in JSON, gzips that and appends it as URL-safe Base64 after
 * the prefix and the title. decode finds the prefix anywhere in pasted text, inflates the payload
 * under a size cap, and puts the image-specific fields of the current target back.
 */
package com.oblano.color.data

import com.oblano.color.model.EditParams
import com.oblano.color.model.Geometry
import com.oblano.color.model.Retouch
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

/** Serializes a user-facing recipe without the LUT, masks, retouch, clone strokes or geometry. */
object RecipeCode {
    /**
     * Result of decode; title holds at most 24 characters.
     */
    data class DecodedRecipe(val title: String, val params: EditParams)

    /**
     * Marks the start of a code; decode searches for it, so any text before it is ignored.
     */
    private const val PREFIX = "LA1:"
    /**
     * Cap on the inflated JSON (65536 bytes), so a short code cannot expand without limit in
     * memory.
     */
    private const val MAX_DECOMPRESSED_BYTES = 64 * 1024

    fun encode(params: EditParams, title: String = "暗房配方"): String {
        // Colons become '·' so the first ':' after the prefix always ends the title; for example "
        // a:b " becomes "a·b", and blank input falls back to the default title.
        val safeTitle = title.trim().replace(":", "·").take(20).ifEmpty { "暗房配方" }
        val public = params.copy(lut = null, masks = emptyList(), retouch = Retouch(), geometry = Geometry(), repairs = emptyList())
        val payload = JSONObject()
            .put("title", safeTitle)
            .put("params", public.toJson())
            .toString()
        val binary = ByteArrayOutputStream()
        GZIPOutputStream(binary).use { gzip -> gzip.write(payload.toByteArray(Charsets.UTF_8)) }
        // URL-safe alphabet without '=' padding, which matches the characters decode accepts.
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(binary.toByteArray())
        return "$PREFIX$safeTitle:$encoded"
    }

    fun decode(rawCode: String, preserveTargetFrom: EditParams = EditParams()): DecodedRecipe {
        val normalized = rawCode.trim()
        // indexOf lets the code sit inside a longer pasted message.
        val start = normalized.indexOf(PREFIX)
        require(start >= 0) { "未识别到有效的 OblaNo 配方口令（需包含 LA1: 前缀）" }
        val body = normalized.substring(start + PREFIX.length).trim()
        val separator = body.indexOf(':')
        // Requires a non-empty title and at least one character after the ':', so "LA1::x" and
        // "LA1:t:" both fail here.
        require(separator > 0 && separator < body.lastIndex) { "配方口令格式不完整" }
        // Stop at the first character that cannot belong to the Base64 payload (ASCII letters and
        // digits, '-', '_' and '=').
        val encoded = body.substring(separator + 1).takeWhile { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' || it == '=' }
        val compressed = try {
            Base64.getUrlDecoder().decode(encoded)
        } catch (_: IllegalArgumentException) {
            error("配方口令编码损坏，请重新复制完整的口令")
        }
        val json = GZIPInputStream(ByteArrayInputStream(compressed)).use { gzip ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = gzip.read(buffer)
                if (count < 0) break
                // Checked before each write, so the output never grows past the cap, not even by
                // one chunk.
                require(output.size() + count <= MAX_DECOMPRESSED_BYTES) { "配方口令数据过大" }
                output.write(buffer, 0, count)
            }
            output.toByteArray().toString(Charsets.UTF_8)
        }
        val root = JSONObject(json)
        // A missing title falls back to a default, and any title is cut to 24 characters.
        val title = root.optString("title", "导入配方").take(24)
        val decoded = EditParams.fromJson(root.getJSONObject("params"))
        // Image-specific edits are kept from the current target.
        return DecodedRecipe(
            title = title,
            params = decoded.copy(
                lut = preserveTargetFrom.lut,
                masks = preserveTargetFrom.masks,
                retouch = preserveTargetFrom.retouch,
                geometry = preserveTargetFrom.geometry,
                repairs = preserveTargetFrom.repairs,
            ),
        )
    }
}
