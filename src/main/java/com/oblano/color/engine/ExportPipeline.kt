/*
 * Exports an edited image as a JPEG saved to the gallery. It checks gallery space, loads the LUT
 * when one is active, decodes the file, renders with GlExporter and adds a frame with
 * FrameComposer. It then saves through GallerySaver and reads back the stored display name. The
 * work runs on the IO dispatcher, and a checkpoint before each stage tests cancellation and
 * reports progress. Bitmaps are recycled on failure, and in the finally block after saving.
 */
package com.oblano.color.engine

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import com.oblano.color.data.ImageStore
import com.oblano.color.data.LutStore
import com.oblano.color.model.EditParams
import com.oblano.color.model.ExportOptions
import com.oblano.color.util.GallerySaver
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 导出流水线。
 * 解码→LUT 加载→GlExporter 合成→FrameComposer 画框→MediaStore 入相册，全程在 IO 线程。
 */
object ExportPipeline {

    data class Result(
        val uri: Uri,
        val width: Int,
        val height: Int,
        /** 解码或渲染阶段发生过降采样 */
        val downscaled: Boolean,
        val fileName: String = "",
    )

    /**
     * @param longEdge 目标长边（默认 0）
     */
    suspend fun run(
        context: Context,
        path: String,
        params: EditParams,
        control: ExportControl,
        quality: Int = 95,
        longEdge: Int = 0,
        nameSuffix: String = "",
        onStage: suspend (ExportStage) -> Unit = {},
    ): Result = withContext(Dispatchers.IO) {
        // Cancellation is checked both before and after onStage, so a cancel raised while the
        // callback suspends stops the export before that stage's work begins.
        suspend fun checkpoint(stage: ExportStage) {
            coroutineContext.ensureActive(); control.checkActive(); onStage(stage)
            coroutineContext.ensureActive(); control.checkActive()
        }

        // Later steps read longEdge, quality and nameSuffix from these options rather than from
        // the raw arguments.
        val options = ExportOptions(quality, longEdge, nameSuffix).validated()
        checkpoint(ExportStage.Decoding)
        GallerySaver.requireGallerySpace()
        // A LUT with intensity 0 or below is treated as absent, so no LUT file is loaded or
        // required.
        val lut = params.lut?.takeIf { it.intensity > 0f }
        val lutProfile = if (lut != null) {
            LutStore(context).load(lut.id)
                ?: error("LUT 文件缺失：${lut.title}。请重新导入 .cube 文件")
        } else {
            null
        }

        val source = ImageStore(context).decodeForExport(File(path), options.longEdge, params.geometry)

        // If rendering fails, only the decoded source is recycled, because no render result exists
        // yet.
        val render = try {
            checkpoint(ExportStage.Rendering)
            GlExporter.render(source.bitmap, params, lutProfile)
        } catch (t: Throwable) {
            source.bitmap.recycle()
            throw t
        }
        // FrameComposer may hand back render.bitmap itself, so the cleanup below compares the two
        // by identity.
        val output = try {
            FrameComposer.applyIfNeeded(render.bitmap, params)
        } catch (t: Throwable) {
            if (!render.bitmap.isRecycled) render.bitmap.recycle()
            source.bitmap.recycle()
            throw t
        }
        return@withContext try {
            checkpoint(ExportStage.Saving)
            // 后缀由调用方给出；默认空
            val uri = GallerySaver.saveMedia(
                context, output, control, nameSuffix = options.nameSuffix,
            ) { bitmap, stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, options.quality, stream)
            }
            // 查询落盘后的实际文件名，查询失败时为空
            val fileName = runCatching {
                // A null cursor, an empty cursor or a thrown exception each yield an empty name
                // instead of failing the export.
                context.contentResolver
                    .query(uri, arrayOf(MediaStore.Images.ImageColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else "" }
                    ?: ""
            }.getOrDefault("")
            Result(uri, output.width, output.height,
                downscaled = source.downscaled || render.downscaled, fileName = fileName)
        } finally {
            // The identity test stops the same bitmap from being recycled twice when no frame was
            // added.
            if (output !== render.bitmap && !output.isRecycled) output.recycle()
            if (!render.bitmap.isRecycled) render.bitmap.recycle()
            source.bitmap.recycle()
        }
    }
}
