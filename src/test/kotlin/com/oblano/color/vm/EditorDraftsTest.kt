/*
 * Checks the editor's draft handling through EditorTestKit. Importing a photo copies it into
 * originals and records a draft, and drafts keep their own edits when switching photos. Deleting
 * the open draft closes the photo, storage usage counts originals, and clearing everything resets
 * the editor. A pending gallery row that is present before the view model is built is cleaned up
 * at start-up. Every asynchronous step is followed by settle on the flags and values it changes.
 */
package com.oblano.color.vm

import android.content.ContentValues
import android.provider.MediaStore
import com.oblano.color.vm.EditorTestKit.app
import com.oblano.color.vm.EditorTestKit.modelWithPhoto
import com.oblano.color.vm.EditorTestKit.newModel
import com.oblano.color.vm.EditorTestKit.photo
import com.oblano.color.vm.EditorTestKit.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Open a photo, drafts, storage, and the start-up recovery of interrupted exports. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorDraftsTest {
    @Test
    fun importOpensThePhotoAndSavesADraft() {
        val vm = modelWithPhoto()
        // The imported test photo yields a preview 64 px wide.
        assertEquals(64, vm.preview!!.width)
        // The view model works on its own copy under originals with an orig_ prefix, and the draft
        // records that copy's path.
        assertTrue(vm.imagePath!!.contains("/originals/orig_"))
        assertEquals(vm.imagePath, vm.draftInfo!!.imagePath)
    }

    @Test
    fun draftsRestoreTheirEditsAndDelete() {
        val vm = modelWithPhoto("a.jpg")
        val first = vm.imagePath
        // commitNow makes the edit part of the first draft before the next import switches photos.
        vm.updateParams(vm.params.copy(exposure = 0.5f), commitNow = true)
        vm.importImage(photo("b.jpg"))
        // The second import is done only when there are two drafts and the path has changed; the
        // new photo starts with exposure 0.
        settle { !vm.busy && vm.draftList.size == 2 && vm.imagePath != first }
        assertEquals(0f, vm.params.exposure)

        // Restoring the first draft loads its saved exposure of 0.5 again.
        vm.restoreDraft(vm.draftList.first { it.imagePath == first })
        settle { !vm.busy && vm.imagePath == first }
        assertEquals(0.5f, vm.params.exposure)

        vm.deleteDraft(vm.draftList.first { it.imagePath == first })
        settle { !vm.draftsBusy && vm.draftList.size == 1 }
        // The first photo is the one open at this point, so deleting its draft also closes it.
        assertNull(vm.imagePath)
    }

    @Test
    fun storageUsageAndClearAll() {
        val vm = modelWithPhoto()
        vm.refreshStorageUsage()
        // Storage usage is computed in the background, so the test waits for both the loading flag
        // and a result.
        settle { !vm.storageLoading && vm.storageUsage != null }
        assertEquals(1, vm.storageUsage!!.originalCount)

        vm.clearAllDrafts()
        settle { !vm.storageBusy }
        assertEquals(0, vm.storageUsage!!.originalCount)
        assertTrue(vm.draftList.isEmpty())
        // Clearing all drafts also removes the open photo's preview.
        assertNull(vm.preview)
    }

    @Test
    fun startUpClearsInterruptedExports() {
        // Installed before the row is inserted so the row exists when the view model starts;
        // newModel runs the recovery, and its message reports 1 cleaned export.
        EditorTestKit.install()
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "OblaNo_20260101_101010_123_0a1b2c3d.jpg")
            put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "Pictures/OblaNo/")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        })
        val vm = newModel()
        assertEquals("已清理 1 个中断导出，草稿保留，可重新导出", vm.message)
    }
}
