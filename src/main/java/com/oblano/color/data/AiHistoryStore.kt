/*
 * Persists an AI chat transcript, a capped gallery of generated PNG images, and separate chat and
 * image model-name lists. Turns and image records are stored as JSON arrays in files under the
 * app's files directory, written through writeAtomically. Image pixels live as PNGs in an images
 * folder, and addImage keeps that folder in step with the index through trim. The loaders return
 * empty lists for missing or unreadable files and drop entries whose files are gone or lie outside
 * their expected folder. Model lists go to shared preferences instead of files.
 */
package com.oblano.color.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import com.oblano.color.media.AiAttachment
import com.oblano.color.media.ChatTurn
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AiHistoryStore {
    /**
     * saveChat writes only the newest 60 turns, so older ones are lost on the next save.
     */
    private const val MAX_TURNS = 60
    /**
     * addImage enforces this cap: the 21st image evicts the oldest record and its PNG.
     */
    private const val MAX_IMAGES = 20

    /**
     * Each folder helper calls mkdirs, so callers can write without first checking that the
     * directory exists.
     */
    private fun folder(context: Context): File = File(context.filesDir, "ai").apply { mkdirs() }
    private fun chatFile(context: Context): File = File(folder(context), "chat.json")
    private fun imageFile(context: Context): File = File(folder(context), "images.json")
    private fun imageFolder(context: Context): File = File(folder(context), "images").apply { mkdirs() }

    fun loadChat(context: Context): List<ChatTurn> {
        val file = chatFile(context)
        if (!file.isFile) return emptyList()
        // Any read or JSON error discards the whole list and returns an empty history, never a
        // partial one.
        return runCatching {
            val array = JSONArray(file.readText())
            buildList {
                for (i in 0 until array.length()) {
                    val value = array.optJSONObject(i) ?: continue
                    val role = value.optString("role")
                    val content = value.optString("content")
                    val attachments = value.optJSONArray("attachments")?.let { list ->
                        buildList {
                            for (j in 0 until list.length()) {
                                val item = list.optJSONObject(j) ?: continue
                                val path = item.optString("path")
                                // Only accept existing files inside the attachments folder.
                                val root = File(folder(context), "attachments").canonicalPath + File.separator
                                // Canonical paths resolve .. segments and symlinks, so a stored
                                // path like attachments/../chat.json fails the prefix test. The
                                // trailing separator on root stops a sibling folder such as
                                // attachments2 from matching.
                                val safe = File(path).canonicalPath
                                if (safe.startsWith(root) && File(path).isFile) {
                                    add(AiAttachment(path, item.optString("name"), item.optString("mime")))
                                }
                            }
                        }
                    }.orEmpty()
                    // A turn needs a role plus either text or at least one surviving attachment,
                    // so an image-only turn whose files were filtered out is dropped.
                    if (role.isNotBlank() && (content.isNotBlank() || attachments.isNotEmpty())) {
                        add(ChatTurn(role, content, attachments))
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    fun saveChat(context: Context, turns: List<ChatTurn>) {
        val array = JSONArray()
        // Attachment paths are written as given, without checks, because loadChat validates them
        // again on read.
        turns.takeLast(MAX_TURNS).forEach { turn ->
            val attachments = JSONArray()
            turn.attachments.forEach { attachment ->
                attachments.put(JSONObject()
                    .put("path", attachment.path)
                    .put("name", attachment.name)
                    .put("mime", attachment.mime))
            }
            array.put(JSONObject()
                .put("role", turn.role)
                .put("content", turn.content)
                .put("attachments", attachments))
        }
        writeAtomically(chatFile(context), array.toString())
    }

    fun clearChat(context: Context) {
        // Only the transcript file is removed, and attachment files stay until pruneAttachments
        // runs.
        chatFile(context).delete()
    }

    fun pruneAttachments(context: Context, keep: List<AiAttachment>) {
        // Matching uses exact path strings as listFiles reports them, so keep paths must be formed
        // the same way to survive.
        val live = keep.map { it.path }.toSet()
        File(folder(context), "attachments").listFiles()
            ?.forEach { if (it.path !in live) it.delete() }
    }

    /**
     * A missing key reads as an empty array. A malformed stored value makes the whole call return
     * empty, and blank names are dropped.
     */
    fun loadModels(context: Context, image: Boolean): List<String> = runCatching {
        val raw = context.getSharedPreferences("oblano_ai_models", Context.MODE_PRIVATE)
            .getString(if (image) "image" else "chat", "[]").orEmpty()
        val array = JSONArray(raw)
        (0 until array.length()).map(array::getString).filter(String::isNotBlank)
    }.getOrDefault(emptyList())

    fun saveModels(context: Context, image: Boolean, models: List<String>) {
        context.getSharedPreferences("oblano_ai_models", Context.MODE_PRIVATE)
            .edit().putString(if (image) "image" else "chat", JSONArray(models).toString()).apply()
    }

    fun loadImages(context: Context): List<AiImageRecord> {
        val file = imageFile(context)
        if (!file.isFile) return emptyList()
        return runCatching {
            val array = JSONArray(file.readText())
            buildList {
                for (i in 0 until array.length()) {
                    val value = array.optJSONObject(i) ?: continue
                    val name = value.optString("file")
                    val image = File(imageFolder(context), name)
                    // Skip entries that escape the images folder.
                    if (name.isBlank() || !image.isFile || image.canonicalFile.parentFile != imageFolder(context).canonicalFile) continue
                    // inJustDecodeBounds reads only the image header for dimensions, without
                    // allocating pixels. Decoding happens only for entries stored without a width
                    // field.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    if (!value.has("width")) BitmapFactory.decodeFile(image.path, bounds)
                    add(AiImageRecord(
                        image,
                        value.optString("prompt"),
                        value.optLong("createdAt"),
                        value.optInt("width", bounds.outWidth).coerceAtLeast(1),
                        value.optInt("height", bounds.outHeight).coerceAtLeast(1),
                    ))
                }
            }
        }.getOrDefault(emptyList())
    }

    fun addImage(context: Context, bitmap: Bitmap, prompt: String): AiImageRecord? {
        // A millisecond timestamp plus a random UUID keeps file names distinct even for rapid
        // saves. Locale.US keeps the digits ASCII.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
            .format(Date())
        val file = File(imageFolder(context), "ai_${stamp}_${UUID.randomUUID()}.png")
        val saved = runCatching {
            // compress returns false when encoding fails, and exceptions from opening the stream
            // also become false through getOrDefault.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.getOrDefault(false)
        if (!saved) {
            // Removes any partially written PNG so trim never has to deal with an unindexed
            // fragment.
            file.delete()
            return null
        }
        val record = AiImageRecord(file, prompt, System.currentTimeMillis(), bitmap.width, bitmap.height)
        // With 20 stored records, appending makes 21, and takeLast(20) drops the oldest, whose PNG
        // trim then deletes.
        val next = (loadImages(context) + record).takeLast(MAX_IMAGES)
        // trim runs before the index is written. It also removes any other file in the images
        // folder whose name is not in next.
        trim(context, next)
        saveImages(context, next)
        return record
    }

    fun clearImages(context: Context) {
        imageFolder(context).listFiles()?.forEach { it.delete() }
        imageFile(context).delete()
    }

    private fun trim(context: Context, keep: List<AiImageRecord>) {
        val names = keep.map { it.file.name }.toSet()
        imageFolder(context).listFiles()?.forEach { if (it.name !in names) it.delete() }
    }

    private fun saveImages(context: Context, records: List<AiImageRecord>) {
        val array = JSONArray()
        records.forEach { record ->
            array.put(JSONObject()
                .put("file", record.file.name)
                .put("prompt", record.prompt)
                .put("createdAt", record.createdAt)
                .put("width", record.width)
                .put("height", record.height))
        }
        writeAtomically(imageFile(context), array.toString())
    }

    /**
     * AtomicFile writes to a separate file and swaps it in on finishWrite, so an interrupted write
     * leaves the previous JSON intact. failWrite discards the partial output, and the error is
     * rethrown to the caller.
     */
    private fun writeAtomically(target: File, text: String) {
        val atomic = AtomicFile(target)
        val output = atomic.startWrite()
        try {
            output.write(text.toByteArray())
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            atomic.failWrite(output)
            throw error
        }
    }
}
