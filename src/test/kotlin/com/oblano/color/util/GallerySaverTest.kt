/*
 * Tests GallerySaver.save against Robolectric's MediaStore. First, a pending row left in
 * Pictures/OblaNo/ must be removed while the new JPEG row is written with the expected name
 * pattern, and it must no longer be pending. Second, when the reported free space is too small,
 * save throws MediaOutputSpaceException and leaves no row behind. Queries use setIncludePending so
 * that pending rows are counted as well.
 */
package com.oblano.color.util

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.oblano.color.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class GallerySaverTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        TestHost.install()
    }

    @Test
    fun savesJpegIntoPicturesOblaNoAndRecoveryCleansInterruptedRows() {
        val resolver = context.contentResolver
        // Recreates what an interrupted export leaves behind: a row with the app's naming pattern,
        // in the app folder, still marked IS_PENDING = 1.
        val leftover = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "OblaNo_20260101_101010_123_0a1b2c3d.jpg")
            put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "Pictures/OblaNo/")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        })!!

        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val uri = GallerySaver.save(context, bitmap)

        // Without setIncludePending the leftover pending row would be hidden, and a count of 1
        // would prove nothing about its removal.
        val table = MediaStore.setIncludePending(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        resolver.query(table, arrayOf("_id", "_display_name", "relative_path", "is_pending"), null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            // The only remaining row is the one save returned, whose id is the numeric last
            // segment of its Uri.
            assertEquals(uri.lastPathSegment!!.toLong(), it.getLong(0))
            // Name shape: OblaNo_, then 8 digits, 6 digits and 3 digits separated by underscores,
            // then 8 lowercase hex characters and .jpg.
            assertTrue(it.getString(1).matches(Regex("OblaNo_\\d{8}_\\d{6}_\\d{3}_[0-9a-f]{8}\\.jpg")))
            assertEquals("Pictures/OblaNo/", it.getString(2))
            assertEquals(0, it.getInt(3))
        }
        assertTrue(leftover != uri)
        // Decoding the stored stream and checking the 8 px width confirms that a full image was
        // written, not just a row.
        val decoded = resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(8, decoded.width)
    }

    @Test
    fun refusesWhenSpaceIsShort() {
        // Registers 768 total, free and available blocks for external storage, a size the saver
        // rejects even for a 4x4 bitmap.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 768, 768, 768)
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        assertThrows(MediaOutputSpaceException::class.java) { GallerySaver.save(context, bitmap) }
        val table = MediaStore.setIncludePending(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // Counts every row, pending ones included, so a row inserted before the space check and
        // never cleaned up would fail here.
        context.contentResolver.query(table, null, null, null, null)!!.use { assertEquals(0, it.count) }
    }
}
