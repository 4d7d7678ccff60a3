/*
 * Copies a user-picked content URI into private storage for use as an AI attachment. copy runs on
 * the IO dispatcher. It reads the MIME type and display name, then streams the bytes into a
 * randomly named file with a size cap and checks the type. Images are re-encoded as JPEG, while
 * accepted documents keep their bytes. Any failure deletes the partial file, and decode,
 * permission and IO errors are rethrown as AiException.
 */
package com.oblano.color.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.OpenableColumns
import com.oblano.color.data.ImageStore
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AiAttachments {
    const val MAX_COUNT = 4
    /**
     * 10 * 1024 * 1024 = 10485760 bytes.
     */
    const val MAX_BYTES = 10 * 1024 * 1024

    suspend fun copy(context: Context, uri: Uri): AiAttachment = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?.take(120) ?: "附件"
        val dir = File(context.filesDir, "ai/attachments").apply { mkdirs() }
        // A random UUID name keeps copies of the same source from overwriting each other.
        val out = File(dir, UUID.randomUUID().toString())
        try {
            resolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { output ->
                    val buffer = ByteArray(16384)
                    var copied = 0
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The total is checked before the chunk is written, so 10485760 bytes pass
                        // but one more byte fails.
                        if (copied > MAX_BYTES)
                            throw IllegalArgumentException("单个附件不能超过 10 MB")
                        output.write(buffer, 0, read)
                    }
                    require(copied > 0) { "文件内容为空" }
                }
            } ?: throw IllegalStateException("无法读取附件，请重新选择")
            var type = mime
            // Unknown types are treated as images when the file name has an image extension
            if (type == "application/octet-stream" &&
                name.substringAfterLast('.').lowercase() in listOf("jpg", "jpeg", "png", "webp", "heic", "heif")
            ) type = "image/jpeg"
            if (!type.startsWith("image/")) {
                if (type != "application/pdf" && !type.startsWith("text/") &&
                    name.substringAfterLast('.').lowercase() !in listOf("txt", "md", "csv", "json", "pdf")
                ) throw IllegalArgumentException("支持图片、PDF、TXT、Markdown、CSV 和 JSON 文件")
                // A .pdf name forces application/pdf even when the resolver reported another
                // accepted type.
                AiAttachment(out.path, name, if (name.endsWith(".pdf", ignoreCase = true)) "application/pdf" else type)
            } else {
                val bitmap = ImageStore(context).decodePreview(out, ImageStore.PREVIEW_MAX_DIMENSION)
                try {
                    // The JPEG at quality 92 overwrites the copied bytes in the same file, and
                    // recycle runs even if compress fails.
                    out.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it)) }
                } finally { bitmap.recycle() }
                // photo.png becomes photo.jpg, and a name without a dot just gets .jpg appended.
                AiAttachment(out.path, "${name.substringBeforeLast('.')}.jpg", "image/jpeg")
            }
        } catch (e: Throwable) {
            // Catching Throwable also covers coroutine cancellation, so no partial file is left
            // behind.
            out.delete()
            throw when (e) {
                is ImageDecoder.DecodeException -> AiException("图片不完整或已失效，请重新选择一张图片", e)
                is SecurityException -> AiException("没有读取附件的权限，请从相册或文件选择器重新选择", e)
                is IOException -> AiException("附件读取失败，请检查文件是否完整后重新选择", e)
                else -> e
            }
        }
    }
}
