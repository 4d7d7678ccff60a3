/*
 * Saves bitmaps as images in the shared media collection under one fixed relative path, with
 * recovery and saving serialized by one lock. saveMedia checks the export control and free space,
 * and first deletes this app's leftover pending entries. It then passes a MediaDestination to the
 * generic save. save creates a pending entry, encodes into it and publishes it through the
 * control. On any failure it deletes the entry and rethrows a classified error. recoverer can be
 * swapped, and a recovery with any failed deletion stops saveMedia before a new entry is made.
 */
package com.oblano.color.util

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import com.oblano.color.engine.ExportControl
import com.oblano.color.model.ExportOptions
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object GallerySaver {
    /**
     * Used both when inserting and in the recovery query, so the two must stay identical, trailing
     * slash included, or leftovers are never found.
     */
    private const val OUTPUT_PATH = "Pictures/OblaNo/"
    private const val DESTINATION_LABEL = "相册"
    /**
     * Because recovery inside saveMedia and the save that follows both hold this lock, recovery in
     * this process never sees a pending entry that another save is still writing.
     */
    private val mediaLock = Any()
    /**
     * Recovery deletes only pending entries whose name fits this pattern: three digit groups,
     * eight lowercase hex characters, and an optional suffix of 1 to 32 letters, digits, spaces,
     * underscores or hyphens. A suffix with other characters leaves its entry in place.
     */
    private val outputName = Regex(
        """OblaNo_[0-9]{8}_[0-9]{6}_[0-9]{3}_[0-9a-f]{8}""" +
            """(?:_[\p{L}\p{N} _-]{1,32})?\.(jpg|png)"""
    )

    /**
     * removed counts rows actually deleted; failed counts entries whose delete threw.
     */
    data class RecoveryResult(val removed: Int, val failed: Int)

    /**
     * Volatile so a replaced recoverer is seen by every thread that calls saveMedia.
     */
    @Volatile
    internal var recoverer: (Context) -> RecoveryResult = ::recoverInterrupted

    // Deletes this app's pending gallery entries left behind by an interrupted export.
    fun recoverInterrupted(context: Context): RecoveryResult = synchronized(mediaLock) {
        val resolver = context.contentResolver
        // Without the pending flag on the URI, the query would not return entries that still have
        // is_pending set.
        val table = MediaStore.setIncludePending(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val owner = context.packageName
        val selection = "owner_package_name = ? AND relative_path = ? AND is_pending = 1"
        val args = arrayOf(owner, OUTPUT_PATH)
        var removed = 0
        var failed = 0
        // A null cursor becomes an IOException, which saveMedia runs through the space classifier.
        val cursor = resolver.query(
            table,
            arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DISPLAY_NAME),
            selection,
            args,
            null
        ) ?: throw IOException("无法检查未完成的相册导出")
        // All matching ids are read and the cursor closed before any row is deleted.
        val items = cursor.use {
            buildList {
                while (it.moveToNext()) {
                    val name = it.getString(1)
                    if (name?.matches(outputName) == true) add(it.getLong(0) to name)
                }
            }
        }
        // The delete repeats the owner, path and pending filter plus the exact name, so an entry
        // published or renamed since the query matches zero rows and is skipped, not counted as
        // failed.
        for ((id, name) in items) {
            val itemUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            try {
                removed += resolver.delete(
                    itemUri,
                    "$selection AND ${MediaStore.Images.ImageColumns.DISPLAY_NAME} = ?",
                    args + name
                )
            } catch (e: Exception) {
                failed++
            }
        }
        RecoveryResult(removed, failed)
    }

    fun save(context: Context, bitmap: Bitmap, control: ExportControl = ExportControl()): Uri =
        saveMedia(context, bitmap, control)

    fun savePng(context: Context, bitmap: Bitmap): Uri =
        saveMedia(context, bitmap, format = Bitmap.CompressFormat.PNG) { image, out ->
            image.compress(Bitmap.CompressFormat.PNG, 100, out)
        }

    internal fun requireGallerySpace() = MediaOutputSpace.requireSpace(DESTINATION_LABEL)

    private fun classifyMediaFailure(error: Throwable): Throwable = MediaOutputSpace.classify(DESTINATION_LABEL, error)

    internal fun saveMedia(
        context: Context,
        bitmap: Bitmap,
        control: ExportControl = ExportControl(),
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        nameSuffix: String = "",
        encode: (Bitmap, OutputStream) -> Boolean = { image, out ->
            image.compress(Bitmap.CompressFormat.JPEG, 95, out)
        },
    ): Uri = synchronized(mediaLock) {
        control.checkActive()
        val options = ExportOptions(nameSuffix = nameSuffix).validated()
        // With the default payload of 0, this only requires the fixed reserve to be free.
        requireGallerySpace()
        // Recovery errors are classified so a full disk surfaces as MediaOutputSpaceException, not
        // as a plain database error.
        val recovered = try {
            recoverer(context)
        } catch (e: Exception) {
            throw classifyMediaFailure(e)
        }
        if (recovered.failed != 0) {
            throw IllegalStateException("未完成的相册条目清理失败，请重新打开应用后重试导出")
        }
        save(
            bitmap,
            control,
            MediaDestination(context, format, options.nameSuffix),
            ::classifyMediaFailure,
            encode,
        )
    }

    interface Destination {
        fun create(): Uri
        fun open(uri: Uri): OutputStream
        fun publish(uri: Uri)
        fun delete(uri: Uri)
    }

    /**
     * Storage-independent core: create, write, publish, or else delete. Any Destination can be
     * supplied.
     */
    internal fun save(
        bitmap: Bitmap,
        control: ExportControl,
        destination: Destination,
        classifyFailure: (Throwable) -> Throwable = { it },
        encode: (Bitmap, OutputStream) -> Boolean = { image, out ->
            image.compress(Bitmap.CompressFormat.JPEG, 95, out)
        },
    ): Uri {
        control.checkActive()
        val uri = try {
            // Failure here leaves no URI, so there is nothing to clean up.
            destination.create()
        } catch (e: Exception) {
            throw classifyFailure(e)
        }
        // The return inside runCatching leaves save directly on success, so execution only reaches
        // the code below when something was thrown; that is why failure is non-null.
        val failure = runCatching {
            control.checkActive()
            destination.open(uri).use { out ->
                if (!encode(bitmap, out)) throw IOException("JPEG 编码失败")
            }
            control.checkActive()
            // The lambda clearing the pending flag is handed to control.publish.
            control.publish { destination.publish(uri) }
            return uri
        }.exceptionOrNull()
        // Classified before cleanup so the space check sees the original error.
        val cause = classifyFailure(failure!!)
        try {
            destination.delete(uri)
        } catch (deleteFailure: Throwable) {
            if (cause is MediaOutputSpaceException) {
                throw MediaOutputSpaceException(DESTINATION_LABEL, failure, deleteFailure)
            }
            throw IOException("未完成的相册条目清理失败，请在相册检查后重试", cause).apply {
                addSuppressed(deleteFailure)
            }
        }
        // Reached only after a successful delete.
        throw cause
    }

    private class MediaDestination(
        context: Context,
        private val format: Bitmap.CompressFormat,
        private val suffix: String,
    ) : Destination {
        private val resolver: ContentResolver = context.contentResolver

        override fun create(): Uri {
            // Every format other than PNG is written with the jpg extension and image/jpeg type.
            val extension = if (format == Bitmap.CompressFormat.PNG) "png" else "jpg"
            val mime = if (extension == "png") "image/png" else "image/jpeg"
            val label = if (suffix.isBlank()) "" else "_$suffix"
            // Locale.US keeps the stamp in ASCII digits so it matches the [0-9] groups of
            // outputName.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
            // A UUID string starts with eight lowercase hex characters, as outputName expects.
            val token = UUID.randomUUID().toString().take(8)
            val name = "OblaNo_${stamp}_$token$label.$extension"
            val values = ContentValues().apply {
                put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name)
                put(MediaStore.Images.ImageColumns.MIME_TYPE, mime)
                put(MediaStore.Images.ImageColumns.RELATIVE_PATH, OUTPUT_PATH)
                // The entry stays hidden until publish clears this flag; entries still flagged are
                // what recovery removes.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("无法在相册中创建文件")
        }

        override fun open(uri: Uri): OutputStream =
            resolver.openOutputStream(uri) ?: throw IOException("无法写入相册")

        override fun publish(uri: Uri) {
            val published = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            // Exactly one updated row counts as success; zero or several throw.
            if (resolver.update(uri, published, null, null) != 1) {
                throw IOException("无法将成片发布到相册")
            }
        }

        override fun delete(uri: Uri) {
            // error() throws IllegalStateException; save catches any Throwable from delete.
            if (resolver.delete(uri, null, null) != 1) error("无法移除未完成的相册条目")
        }
    }
}
