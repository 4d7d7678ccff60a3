/*
 * Runs the export pipeline and the batch export runner under Robolectric with native graphics,
 * then checks what they wrote through MediaStore. importPhoto writes a solid-colour 240×160 JPEG
 * to the cache directory and passes its file uri to ImageStore.import, so every test works on the
 * stored path that call returns. galleryRows lists the display name and pending flag of every
 * image row, pending ones included, so an unfinished export stays visible to the assertions.
 * TestHost.install runs before each test.
 */
package com.oblano.color.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.oblano.color.TestHost
import com.oblano.color.data.Draft
import com.oblano.color.data.DraftStore
import com.oblano.color.data.ImageStore
import com.oblano.color.model.EditParams
import com.oblano.color.model.FrameStyle
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportPipelineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun device() {
        TestHost.install()
    }

    private fun importPhoto(name: String = "photo"): String {
        val source = File(context.cacheDir, "$name.jpg")
        // A single flat colour keeps the photo simple; later checks rely only on its 240×160 size.
        val bitmap = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(90, 120, 160)) }
        source.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return ImageStore(context).import(Uri.fromFile(source)).path
    }

    /**
     * setIncludePending makes the query return rows still marked IS_PENDING, so a half-written
     * export shows up here with a pending value other than 0.
     */
    private fun galleryRows(): List<Pair<String, Int>> = context.contentResolver.query(
        MediaStore.setIncludePending(MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING), null, null, null,
    )!!.use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getInt(1)) } }

    @Test
    fun exportWritesFramedJpegIntoGalleryAndReportsStages() = runBlocking {
        val stages = mutableListOf<ExportStage>()
        val result = ExportPipeline.run(
            context, importPhoto(), EditParams(frameStyle = FrameStyle.POLAROID), ExportControl(),
            nameSuffix = "test", onStage = { stages += it },
        )
        // The expected list is ExportStage.values() in declaration order, so the pipeline must
        // report every stage exactly once and in that order.
        assertEquals(ExportStage.values().toList(), stages)
        // The Polaroid frame adds borders around the 240×160 photo.
        assertTrue(result.width > 240 && result.height > 160)
        // single() also fails when the export leaves more than one row.
        val (name, pending) = galleryRows().single()
        assertTrue(name, name.startsWith("OblaNo_") && name.endsWith("_test.jpg"))
        assertEquals(0, pending)
        val bytes = context.contentResolver.openInputStream(result.uri)!!.use { it.readBytes() }
        // 0xFF 0xD8 is the JPEG start-of-image marker, so this proves the stored bytes are a JPEG
        // and not just a row with a .jpg name.
        assertEquals(0xFF.toByte(), bytes[0]); assertEquals(0xD8.toByte(), bytes[1])
        val saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(result.width to result.height, saved.width to saved.height)
    }

    @Test
    fun cancelledExportLeavesNothing() {
        val control = ExportControl()
        val path = importPhoto()
        // The callback cancels the control as soon as the Saving stage is reported, so the run
        // must throw, and no gallery row may remain, pending or not.
        assertThrows(ExportCancelledException::class.java) {
            runBlocking {
                ExportPipeline.run(context, path, EditParams(), control, onStage = { if (it == ExportStage.Saving) control.cancel() })
            }
        }
        assertTrue(galleryRows().isEmpty())
    }

    @Test
    fun batchExportRunsOverEveryDraft() = runBlocking {
        val drafts = DraftStore(context)
        val paths = listOf(importPhoto("a"), importPhoto("b"), importPhoto("c"))
        // Two photos are stored as drafts, and the third is passed as the open draft with its own
        // exposure.
        paths.take(2).forEach { assertTrue(drafts.save(it, EditParams())) }
        val open = Draft(paths[2], EditParams(exposure = 0.3f), 0L)
        val exported = mutableListOf<String>()
        val outcome = BatchExportRunner.run(
            context, drafts, paths[2], open, "batch",
            transform = { it.copy(params = it.params.copy(temperature = 0.2f)).also { d -> exported += d.imagePath } },
            onStage = { _, _ -> }, onControlChange = {},
        )
        assertEquals(BatchExportRunner.BatchOutcome(3, 0), outcome)
        // The open draft goes last; the stored ones are saved with the transform applied.
        assertEquals(paths[2], exported.last())
        // Mapping to a set folds both stored drafts' temperatures together, so it equals {0.2f}
        // only when each one was saved back with the transform applied.
        assertEquals(setOf(0.2f), paths.take(2).map { drafts.load(it)!!.params.temperature }.toSet())
        assertEquals(3, galleryRows().count { it.first.endsWith("_batch.jpg") && it.second == 0 })
    }
}
