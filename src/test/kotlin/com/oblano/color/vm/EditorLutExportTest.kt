/*
 * Tests LUT handling and export in the editor. LUTs are imported from a .cube file written into
 * the cache, then applied, scaled, removed, undone and deleted. A broken cube is refused, and one
 * export writes a single gallery JPEG. Cancelling or backgrounding an export keeps the gallery
 * empty, and batch LUT and batch style exports cover every draft. importWarm and settle make each
 * background task finish before the next assertion.
 */
package com.oblano.color.vm

import android.net.Uri
import com.oblano.color.model.StyleProfile
import com.oblano.color.model.EditParams
import com.oblano.color.vm.EditorTestKit.app
import com.oblano.color.vm.EditorTestKit.galleryCount
import com.oblano.color.vm.EditorTestKit.modelWithPhoto
import com.oblano.color.vm.EditorTestKit.photo
import com.oblano.color.vm.EditorTestKit.settle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** LUTs, export (cancel, backgrounding) and the batch exports. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorLutExportTest {
    /**
     * Writes the cube text to a cache file and returns its file Uri for importLut.
     */
    private fun cube(name: String, text: String): Uri =
        Uri.fromFile(File(app.cacheDir, name).apply { writeText(text) })

    /**
     * Size 2 needs 2x2x2 = 8 rows, and the bits of i give the three channels with red changing
     * fastest: red is 0.1 or 1.0, green 0 or 0.8, blue 0 or 0.7. For example i = 5 (binary 101)
     * gives 1.0 0 0.7.
     */
    private val warmCube = "TITLE \"Warm\"\nLUT_3D_SIZE 2\n" +
        (0 until 8).joinToString("\n") { i -> "${(i and 1) * 0.9f + 0.1f} ${(i shr 1 and 1) * 0.8f} ${(i shr 2 and 1) * 0.7f}" }

    private fun EditorViewModel.importWarm() {
        importLut(cube("warm.cube", warmCube))
        settle { !lutBusy }
    }

    @Test
    fun lutImportsAppliesTakesIntensityAndDeletes() {
        val vm = modelWithPhoto()
        vm.importWarm()
        // single() also checks that exactly one profile was added. Its title comes from the TITLE
        // line, and it is applied at once to params and to the active LUT data.
        val profile = vm.lutProfiles.single()
        assertEquals("Warm", profile.title)
        assertEquals(profile.id, vm.params.lut!!.id)
        assertEquals(profile.id, vm.activeLutData!!.id)

        vm.updateLutIntensity(0.4f)
        assertEquals(0.4f, vm.params.lut!!.intensity)
        vm.removeLut()
        // Removing clears the loaded LUT data at once, and undo loads it again in the background,
        // so the test waits for it.
        assertNull(vm.activeLutData)
        vm.undo()
        settle { vm.activeLutData != null }

        vm.deleteLut(profile)
        settle { vm.lutProfiles.isEmpty() }
        // Deleting the LUT in use also removes it from the current params.
        assertNull(vm.params.lut)
    }

    @Test
    fun lutImportReportsABrokenCube() {
        val vm = modelWithPhoto()
        // LUT_3D_SIZE 2 needs 8 rows but gets one, so the import fails and adds no profile.
        vm.importLut(cube("bad.cube", "LUT_3D_SIZE 2\n0 0 0\n"))
        settle { !vm.lutBusy }
        assertTrue(vm.message!!, vm.message!!.startsWith("LUT 导入失败"))
        assertTrue(vm.lutProfiles.isEmpty())
    }

    @Test
    fun exportWritesAJpegIntoTheGallery() {
        val vm = modelWithPhoto()
        vm.importWarm()
        vm.export(quality = 90, nameSuffix = "test")
        settle { !vm.busy }
        // checkNotNull shows the view model's message as the failure text when no result was
        // produced.
        val result = checkNotNull(vm.exportResult) { vm.message.orEmpty() }
        assertEquals(64, result.width)
        assertEquals(1, galleryCount())
        // The stage is cleared when the export finishes, and exactly one gallery row holds the 64
        // px wide result.
        assertNull(vm.exportStage)
    }

    @Test
    fun exportCancelsAndBackgroundingCancels() {
        val vm = modelWithPhoto()
        vm.export()
        vm.cancelExport()
        // exportCancelling is set synchronously, before the background export has stopped.
        assertTrue(vm.exportCancelling)
        settle { !vm.busy }
        assertEquals("已取消导出，草稿保留", vm.message)

        vm.export()
        vm.onAppBackgrounded()
        settle { !vm.busy }
        assertEquals("应用进入后台，已取消导出并清理未完成文件；草稿保留", vm.message)
        // Neither interrupted export leaves a gallery row.
        assertEquals(0, galleryCount())
    }

    @Test
    fun batchLutAndBatchStyleExportEveryDraft() {
        val vm = modelWithPhoto("a.jpg")
        vm.importImage(photo("b.jpg"))
        // Two drafts, so each batch below must export two photos.
        settle { !vm.busy && vm.draftList.size == 2 }
        vm.importWarm()

        vm.batchApplyLutAndExport(vm.lutProfiles.single())
        settle { !vm.lutBatchBusy }
        assertEquals("批量 LUT 完成：成功 2 张", vm.message)

        val style = StyleProfile(id = "s1", name = "冷", createdAt = 1L, sampleCount = 1, swatch = 0,
            description = "", params = EditParams(temperature = -0.3f))
        vm.batchApplyStyleAndExport(style, 1f)
        settle { !vm.styleBatchBusy }
        assertEquals("批量风格完成：成功 2 张", vm.message)
        // Two batch runs of two drafts each give 4 gallery rows.
        assertEquals(4, galleryCount())
        assertEquals(style.id, vm.appliedStyleId)
    }
}
