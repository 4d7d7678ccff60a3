/*
 * Stores companion images and profile data in the app's private files directory, with small
 * settings kept in SharedPreferences. Images come either from a content Uri, which is decoded and
 * downscaled, or from a bitmap the caller has already cropped. They are saved as PNG files, and
 * the absolute path is returned or saved in preferences. Replacing or clearing the user avatar
 * evicts the old path from CompanionBitmapCache and then deletes the old file. Profiles are
 * written atomically as one JSON array and read back by merging saved user state into the built-in
 * templates.
 */
package com.oblano.color.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray

object CompanionStore {
    private const val PREF_FILE = "oblano_companion_prefs"
    private const val KEY_USER_AVATAR = "user_avatar_path"
    private const val KEY_ACTIVE_PERSONA = "active_persona_id"

    /**
     * Each call creates the directory chain if it is missing, so the writers below can open files
     * without any setup step.
     */
    private fun rootDir(context: Context): File =
        File(context.filesDir, "companion").apply { mkdirs() }

    private fun avatarsDir(context: Context): File =
        File(rootDir(context), "avatars").apply { mkdirs() }

    private fun stickersDir(context: Context): File =
        File(rootDir(context), "stickers").apply { mkdirs() }

    private fun profilesFile(context: Context): File =
        File(rootDir(context), "profiles.json")

    /**
     * A saved path counts only if it is non-blank after trimming and still names an existing
     * regular file, so a path to a deleted file reads as null.
     */
    fun loadUserAvatarPath(context: Context): String? {
        val path = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .getString(KEY_USER_AVATAR, null)?.trim()
        return path?.takeIf { it.isNotEmpty() && File(it).isFile }
    }

    /**
     * Decoding and the write happen before preferences change, so an exception there leaves the
     * old avatar path and file untouched.
     */
    fun saveUserAvatar(context: Context, uri: Uri): String {
        val previousPath = loadUserAvatarPath(context)
        val saved = decodeAndSaveSquareImage(
            context = context,
            uri = uri,
            targetDir = avatarsDir(context),
            prefix = "user_avatar",
            targetSize = 256,
        )
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_USER_AVATAR, saved.absolutePath)
            .apply()
        // File names carry a random suffix, so the paths normally differ; the check keeps a name
        // collision from deleting the file just written.
        if (previousPath != null && previousPath != saved.absolutePath) {
            CompanionBitmapCache.evict(previousPath)
            File(previousPath).delete()
        }
        return saved.absolutePath
    }

    /**
     * Same flow as saveUserAvatar, but for a bitmap the caller has already cropped, saved at 320
     * px; the caller's bitmap is not recycled.
     */
    fun saveUserAvatarBitmap(context: Context, croppedBitmap: Bitmap): String {
        val previousPath = loadUserAvatarPath(context)
        val saved = saveSquareBitmapToFile(
            source = croppedBitmap,
            targetDir = avatarsDir(context),
            prefix = "user_avatar",
            targetSize = 320,
        )
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_USER_AVATAR, saved.absolutePath)
            .apply()
        if (previousPath != null && previousPath != saved.absolutePath) {
            CompanionBitmapCache.evict(previousPath)
            File(previousPath).delete()
        }
        return saved.absolutePath
    }

    /**
     * The preference key is removed even when no valid file exists, which also drops a stale path.
     */
    fun clearUserAvatar(context: Context) {
        val path = loadUserAvatarPath(context)
        if (path != null) {
            CompanionBitmapCache.evict(path)
            File(path).delete()
        }
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_USER_AVATAR)
            .apply()
    }

    /**
     * No earlier persona avatar is deleted here; the returned path is the only reference to the
     * new file.
     */
    fun savePersonaAvatar(context: Context, personaId: String, uri: Uri): String {
        return decodeAndSaveSquareImage(
            context = context,
            uri = uri,
            targetDir = avatarsDir(context),
            prefix = "ai_${personaId}",
            targetSize = 256,
        ).absolutePath
    }

    fun savePersonaAvatarBitmap(context: Context, personaId: String, croppedBitmap: Bitmap): String {
        return saveSquareBitmapToFile(
            source = croppedBitmap,
            targetDir = avatarsDir(context),
            prefix = "ai_${personaId}",
            targetSize = 320,
        ).absolutePath
    }

    /**
     * Downscales so the longer edge is at most maxEdge and never upscales: 4000x3000 with 1024
     * gives scale 0.256 and 1024x768. The software allocator yields a bitmap whose pixels can be
     * read for cropping.
     */
    fun decodeCropSourceBitmap(context: Context, uri: Uri, maxEdge: Int = 1024): Bitmap {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // Clamping to 1 keeps a reported zero size from dividing by zero.
            val width = info.size.width.coerceAtLeast(1)
            val height = info.size.height.coerceAtLeast(1)
            val scale = (maxEdge.toFloat() / max(width, height)).coerceAtMost(1f)
            decoder.setTargetSize(
                (width * scale).roundToInt().coerceAtLeast(1),
                (height * scale).roundToInt().coerceAtLeast(1),
            )
        }
    }

    /**
     * Zoom is clamped to 1..5, and the square side is the shorter edge divided by zoom. For
     * 1024x768 at zoom 2, cropSide is 384, maxOffsetX 640, maxOffsetY 384 and the centred corner
     * is (320, 192). Offset (1, -0.5) then gives left 0 and top 288, and the 384 px square is
     * scaled to 320.
     */
    fun cropSquareRegion(
        source: Bitmap,
        zoom: Float,
        normalizedOffsetX: Float,
        normalizedOffsetY: Float,
        outputSize: Int = 320,
    ): Bitmap {
        val srcW = source.width.coerceAtLeast(1)
        val srcH = source.height.coerceAtLeast(1)
        val safeZoom = zoom.coerceIn(1f, 5f)
        val baseSide = min(srcW, srcH)
        // Even at zoom 1 the side stays within the smaller dimension, so a negative max offset
        // cannot occur.
        val cropSide = (baseSide / safeZoom).roundToInt().coerceIn(1, min(srcW, srcH))
        val maxOffsetX = srcW - cropSide
        val maxOffsetY = srcH - cropSide
        val centeredLeft = srcW / 2f - cropSide / 2f
        val centeredTop = srcH / 2f - cropSide / 2f
        // A positive offset moves the crop window towards the top-left.
        val leftFloat = centeredLeft - normalizedOffsetX.coerceIn(-1f, 1f) * (maxOffsetX / 2f)
        val topFloat = centeredTop - normalizedOffsetY.coerceIn(-1f, 1f) * (maxOffsetY / 2f)
        // Rounding can land one pixel outside the range, so clamping keeps the region inside the
        // source for createBitmap.
        val left = leftFloat.roundToInt().coerceIn(0, maxOffsetX)
        val top = topFloat.roundToInt().coerceIn(0, maxOffsetY)
        val cropped = Bitmap.createBitmap(source, left, top, cropSide, cropSide)
        // The returned crop may be the source itself when the crop covers the whole bitmap at
        // outputSize.
        if (cropSide == outputSize) return cropped
        val scaled = Bitmap.createScaledBitmap(cropped, outputSize, outputSize, true)
        // The intermediate crop is recycled only when scaling produced a new instance and the crop
        // is not the caller's source itself, so neither the returned bitmap nor the source is
        // recycled.
        if (scaled !== cropped && cropped !== source) {
            cropped.recycle()
        }
        return scaled
    }

    /**
     * A non-square source is stretched to targetSize x targetSize, because no crop is done here.
     * The 95 quality hint has no effect on lossless PNG.
     */
    private fun saveSquareBitmapToFile(
        source: Bitmap,
        targetDir: File,
        prefix: String,
        targetSize: Int,
    ): File {
        val normalized = if (source.width == targetSize && source.height == targetSize) {
            source
        } else {
            Bitmap.createScaledBitmap(source, targetSize, targetSize, true)
        }
        val fileName = "${prefix}_${UUID.randomUUID().toString().take(8)}.png"
        val file = File(targetDir, fileName)
        try {
            file.outputStream().use { out ->
                normalized.compress(Bitmap.CompressFormat.PNG, 95, out)
            }
        } finally {
            // Only the scaled copy made here is recycled, so the caller's bitmap stays usable
            // after saving.
            if (normalized !== source) {
                normalized.recycle()
            }
        }
        return file
    }

    /**
     * The sticker id is "stk_" plus 8 UUID characters. The file is named from the persona and
     * sticker id, with its longer edge bounded at 360 px and its aspect ratio kept.
     */
    fun importSticker(context: Context, personaId: String, tag: String, uri: Uri): PersonaSticker {
        val stickerId = "stk_${UUID.randomUUID().toString().take(8)}"
        val saved = decodeAndSaveBoundedImage(
            context = context,
            uri = uri,
            targetDir = stickersDir(context),
            prefix = "${personaId}_$stickerId",
            maxEdge = 360,
        )
        // A blank tag falls back to the fixed default, and any tag is cut to 12 characters.
        val normalizedTag = tag.trim().ifEmpty { "表情" }.take(12)
        return PersonaSticker(
            stickerId,
            normalizedTag,
            saved.absolutePath,
        )
    }

    /**
     * The id is not checked against loadProfiles here, so an id whose profile has been deleted is
     * still returned.
     */
    fun loadActivePersonaId(context: Context): String {
        val raw = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .getString(KEY_ACTIVE_PERSONA, CompanionProfile.BUILT_IN_DEFAULTS.first().id)
            .orEmpty()
        // A blank id or one of the removed legacy built-ins falls back to the current default.
        return if (raw.isBlank() || raw in CompanionProfile.REMOVED_LEGACY_BUILTINS) {
            CompanionProfile.BUILT_IN_DEFAULTS.first().id
        } else raw
    }

    fun saveActivePersonaId(context: Context, id: String) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTIVE_PERSONA, id)
            .apply()
    }

    /**
     * Parse errors are swallowed by runCatching. Entries added before the failing index stay in
     * the map, and a missing or broken file yields just the built-ins.
     */
    fun loadProfiles(context: Context): List<CompanionProfile> {
        val file = profilesFile(context)
        val persisted = linkedMapOf<String, CompanionProfile>()
        if (file.isFile) {
            runCatching {
                val array = JSONArray(file.readText())
                for (index in 0 until array.length()) {
                    // Non-object array elements are skipped. With duplicate ids the later entry's
                    // data wins, but the map keeps the first entry's position.
                    val obj = array.optJSONObject(index) ?: continue
                    val profile = CompanionProfile.fromJson(obj)
                    if (profile.id.isNotBlank() && profile.id !in CompanionProfile.REMOVED_LEGACY_BUILTINS) {
                        persisted[profile.id] = profile
                    }
                }
            }
        }

        // Built-in defaults always come first, taken from the code template, while user-owned
        // state (custom avatar, stickers and memories) is kept from the persisted entry.
        val merged = mutableListOf<CompanionProfile>()
        for (defaultTemplate in CompanionProfile.BUILT_IN_DEFAULTS) {
            // Removing the entry leaves only custom profiles in the map, which are appended after
            // the built-ins in file order.
            val persistedEntry = persisted.remove(defaultTemplate.id)
            if (persistedEntry != null) {
                // Everything except these four user fields comes from the code template, so edits
                // to a built-in's other saved fields are not restored.
                merged.add(
                    defaultTemplate.copy(
                        customAvatarPath = persistedEntry.customAvatarPath,
                        stickers = persistedEntry.stickers,
                        memorySummary = persistedEntry.memorySummary,
                        coreMemories = persistedEntry.coreMemories,
                    ),
                )
            } else {
                merged.add(defaultTemplate)
            }
        }
        merged.addAll(persisted.values)
        return merged
    }

    /**
     * AtomicFile writes to a separate file and replaces the target only in finishWrite, so readers
     * see either the old or the new array.
     */
    fun saveProfiles(context: Context, profiles: List<CompanionProfile>) {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(profile.toJson())
        }
        val target = AtomicFile(profilesFile(context))
        val stream = target.startWrite()
        try {
            stream.write(array.toString().toByteArray(Charsets.UTF_8))
            target.finishWrite(stream)
        } catch (throwable: Throwable) {
            // failWrite discards the partial write and keeps the previous file, and rethrowing
            // lets the caller see the error.
            target.failWrite(stream)
            throw throwable
        }
    }

    /**
     * Scales by the shorter edge so it becomes targetSize, then centre-crops a square. For
     * 1000x600 at 256 this decodes to 427x256 and crops at left 85, top 0. Images smaller than
     * targetSize are not enlarged, so the saved square can be smaller.
     */
    private fun decodeAndSaveSquareImage(
        context: Context,
        uri: Uri,
        targetDir: File,
        prefix: String,
        targetSize: Int,
    ): File {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        val decoded = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val width = info.size.width.coerceAtLeast(1)
            val height = info.size.height.coerceAtLeast(1)
            val scale = (targetSize.toFloat() / min(width, height)).coerceAtMost(1f)
            decoder.setTargetSize(
                (width * scale).roundToInt().coerceAtLeast(1),
                (height * scale).roundToInt().coerceAtLeast(1),
            )
        }
        val side = min(decoded.width, decoded.height)
        val left = (decoded.width - side) / 2
        val top = (decoded.height - side) / 2
        val cropped = Bitmap.createBitmap(decoded, left, top, side, side)
        val suffix = UUID.randomUUID().toString().take(8)
        val file = File(targetDir, "${prefix}_$suffix.png")
        try {
            file.outputStream().use { out ->
                cropped.compress(Bitmap.CompressFormat.PNG, 95, out)
            }
        } finally {
            // createBitmap can return the decoded bitmap itself when the square equals it, and
            // this check prevents recycling it twice.
            if (cropped !== decoded) {
                cropped.recycle()
            }
            decoded.recycle()
        }
        return file
    }

    /**
     * Keeps the aspect ratio with the longer edge at most maxEdge, with no crop. The file name has
     * no random suffix, so the prefix must be unique, and importSticker's random sticker id
     * supplies that.
     */
    private fun decodeAndSaveBoundedImage(
        context: Context,
        uri: Uri,
        targetDir: File,
        prefix: String,
        maxEdge: Int,
    ): File {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        val decoded = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val width = info.size.width.coerceAtLeast(1)
            val height = info.size.height.coerceAtLeast(1)
            val scale = (maxEdge.toFloat() / max(width, height)).coerceAtMost(1f)
            decoder.setTargetSize(
                (width * scale).roundToInt().coerceAtLeast(1),
                (height * scale).roundToInt().coerceAtLeast(1),
            )
        }
        val file = File(targetDir, "$prefix.png")
        try {
            file.outputStream().use { out ->
                decoded.compress(Bitmap.CompressFormat.PNG, 95, out)
            }
        } finally {
            decoded.recycle()
        }
        return file
    }
}
