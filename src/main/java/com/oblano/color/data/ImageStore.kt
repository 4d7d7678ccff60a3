/*
 * Copies a picked image into app-private storage, checking its size and free space, then decodes
 * stored copies into software sRGB ARGB_8888 bitmaps for preview, thumbnail or export. import
 * produces the File that the file-based decoders read. Preview, thumbnail and export decoding all
 * go through decode, which flattens transparency onto white and shrinks the image to a long-edge
 * bound and, optionally, a pixel-count bound. availableBytes can be injected and defaults to the
 * free space on the volume that holds filesDir.
 */
package com.oblano.color.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.net.Uri
import android.os.StatFs
import android.provider.OpenableColumns
import com.oblano.color.model.Geometry
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt

class ImageStore(
    private val context: Context,
    private val availableBytes: () -> Long = {
        StatFs(context.filesDir.path).availableBytes
    },
) {
    // Created at construction so import can write into it; each copy gets a random UUID name, so
    // importing the same uri twice gives two separate files.
    private val originalsDir = File(context.filesDir, "originals").apply { mkdirs() }

    fun import(uri: Uri): File {
        // The declared size is only a hint: file uris use the file length and content uris the
        // SIZE column. Any failure, missing value or negative value becomes null, which skips the
        // size check and counts as zero in the space check.
        val declaredSize = runCatching {
            if (uri.scheme == "file") {
                File(checkNotNull(uri.path)).length()
            } else {
                context.contentResolver.query(
                    uri, arrayOf(OpenableColumns.SIZE), null, null, null,
                )?.use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        cursor.getLong(0).takeIf { it >= 0 }
                    } else {
                        null
                    }
                }
            }
        }.getOrNull()
        if (declaredSize != null && declaredSize > MAX_SOURCE_BYTES) {
            throw IllegalArgumentException("原图文件不能超过 256 MiB")
        }
        // For example, a declared 100 MiB image needs at least 132 MiB free.
        if (availableBytes() < (declaredSize ?: 0L) + IMPORT_HEADROOM) {
            throw IllegalStateException("本机存储不足，请释放空间后重试；相册原图未修改")
        }
        val target = File(originalsDir, "orig_${UUID.randomUUID()}.img")
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    // Free space is checked on the first chunk and then again after about each
                    // further MiB. Each check requires room for the chunk just read plus headroom;
                    // after a first 64 KiB read, the next check comes at 65536 + 1048576 bytes
                    // copied.
                    var nextSpaceCheck = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The limit is applied to the bytes actually read, so a missing or
                        // understated declared size cannot get past it.
                        if (copied > MAX_SOURCE_BYTES) {
                            throw IllegalArgumentException("原图文件不能超过 256 MiB")
                        }
                        if (copied >= nextSpaceCheck) {
                            if (availableBytes() < read + IMPORT_HEADROOM) {
                                throw IllegalStateException("本机存储不足，请释放空间后重试；相册原图未修改")
                            }
                            nextSpaceCheck = copied + 1024 * 1024
                        }
                        output.write(buffer, 0, read)
                    }
                }
            } ?: run {
                target.delete()
                throw IllegalStateException("无法打开所选图片")
            }
        } catch (e: Throwable) {
            target.delete()
            throw e
        }
        // A stream that opened but yielded no bytes leaves an empty file, which is removed here.
        if (target.length() <= 0) {
            target.delete()
            throw IllegalStateException("所选图片为空或不可访问")
        }
        return target
    }

    // Preview decoding caps only the long edge, never the pixel count.
    fun decodePreview(file: File, maxDimension: Int): Bitmap = decode(
        ImageDecoder.createSource(file), maxDimension, maxPixels = null)

    fun decodePreview(uri: Uri, maxDimension: Int): Bitmap = decode(
        ImageDecoder.createSource(context.contentResolver, uri), maxDimension, maxPixels = null)

    // downscaled is true only when decode set a target size smaller than the source.
    data class ExportSource(val bitmap: Bitmap, val downscaled: Boolean)

    fun decodeForExport(
        file: File,
        longEdge: Int = 0,
        geometry: Geometry = Geometry(),
    ): ExportSource {
        // 0 means full resolution, still bounded by MAX_EXPORT_DIMENSION and MAX_EXPORT_PIXELS.
        require(longEdge in setOf(0, 2048, 4096)) { "不支持的导出长边" }
        // Scales the requested edge so the geometry-transformed output reaches it. For example, a
        // 4000x3000 source whose geometry output is 2000x1500 with longEdge 2048 decodes at
        // ceil(2048*4000/2000) = 4096.
        val targetLongEdge = if (longEdge == 0) MAX_EXPORT_DIMENSION else {
            val (sourceWidth, sourceHeight) = dimensions(file)
            val (transformedWidth, transformedHeight) =
                geometry.outputSize(sourceWidth, sourceHeight)
            minOf(
                MAX_EXPORT_DIMENSION,
                ceil(
                    longEdge.toDouble() * maxOf(sourceWidth, sourceHeight) /
                        maxOf(transformedWidth, transformedHeight),
                ).toInt(),
            )
        }
        // The callback runs synchronously inside decodeBitmap, and the bitmap argument is
        // evaluated before the downscaled argument reads this flag.
        var downscaled = false
        return ExportSource(
            bitmap = decode(
                ImageDecoder.createSource(file),
                maxDimension = targetLongEdge,
                maxPixels = MAX_EXPORT_PIXELS,
            ) { downscaled = true },
            downscaled = downscaled,
        )
    }

    fun dimensions(file: File): Pair<Int, Int> {
        var size = 0 to 0
        // Asks for a 1x1 target only to read the header size cheaply; the tiny bitmap is recycled
        // at once.
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
            size = info.size.width to info.size.height
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.setTargetSize(1, 1)
        }.recycle()
        require(size.first > 0 && size.second > 0) { "无法读取原图尺寸" }
        return size
    }

    // Returns null instead of throwing when the file cannot be decoded.
    fun thumbnail(file: File, size: Int): Bitmap? = runCatching {
        decode(ImageDecoder.createSource(file), size, maxPixels = null)
    }.getOrNull()

    private fun decode(
        source: ImageDecoder.Source,
        maxDimension: Int,
        maxPixels: Long?,
        onDownscaled: (() -> Unit)? = null,
    ): Bitmap {
        val bitmap = try {
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.isMutableRequired = false
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                // Flatten transparent areas onto white.
                decoder.setPostProcessor { canvas ->
                    canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER)
                    PixelFormat.OPAQUE
                }
                val width = info.size.width
                val height = info.size.height
                if (width > 0 && height > 0) {
                    // For example, 8000x6000 for export: the 8192 edge bound gives 1, and the 24M
                    // pixel bound gives sqrt(24e6/48e6) ≈ 0.707, so the target is 5657x4243.
                    var scale = minOf(1f, maxDimension.toFloat() / maxOf(width, height))
                    if (maxPixels != null) {
                        scale = minOf(
                            scale,
                            minOf(
                                1f,
                                sqrt(maxPixels.toDouble() / (width.toLong() * height)).toFloat(),
                            ),
                        )
                    }
                    if (scale < 1f) {
                        val targetWidth = maxOf(1, (width * scale).roundToInt())
                        val targetHeight = maxOf(1, (height * scale).roundToInt())
                        // When scale is just below 1, rounding can give back the source size; then
                        // no target is set and no downscale is reported.
                        if (targetWidth != width || targetHeight != height) {
                            decoder.setTargetSize(targetWidth, targetHeight)
                            onDownscaled?.invoke()
                        }
                    }
                }
            }
        } catch (e: ImageDecoder.DecodeException) {
            throw IOException("图片无法读取，可能已损坏或编码不受支持，请重新选择", e)
        }
        // Bitmaps already in the canonical format are returned as decoded, without a copy.
        if (bitmap.config == Bitmap.Config.ARGB_8888 && bitmap.colorSpace?.isSrgb == true) {
            return bitmap
        }
        return try {
            // Other configs or color spaces are redrawn into a new ARGB_8888 sRGB bitmap, so
            // callers receive one format.
            val canonical = Bitmap.createBitmap(
                bitmap.width,
                bitmap.height,
                Bitmap.Config.ARGB_8888,
                bitmap.hasAlpha(),
                ColorSpace.get(ColorSpace.Named.SRGB),
            )
            try {
                Canvas(canonical).drawBitmap(bitmap, 0f, 0f, null)
            } catch (e: Throwable) {
                canonical.recycle()
                throw e
            }
            canonical
        } finally {
            // The decoded bitmap is recycled on both success and failure, so only the canonical
            // copy survives.
            bitmap.recycle()
        }
    }

    companion object {
        const val MAX_EXPORT_DIMENSION = 8_192
        const val MAX_EXPORT_PIXELS = 24_000_000L
        /**
         * Free space kept beyond the image's own bytes during import.
         */
        const val IMPORT_HEADROOM = 32L * 1024 * 1024
        const val MAX_SOURCE_BYTES = 256L * 1024 * 1024
        const val PREVIEW_MAX_DIMENSION = 2_048
    }
}
