package com.oblano.color.vm

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.oblano.color.TestHost
import java.io.File
import org.robolectric.Shadows.shadowOf

/** The editor's view model as the app creates it, and small photos made on the spot. */
internal object EditorTestKit {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    private var installedFor: Application? = null

    /** Registers the host's stand-ins (MediaStore, free space) once per test application. */
    fun install() {
        if (installedFor !== app) TestHost.install()
        installedFor = app
    }

    /** A fresh view model after its start-up work (export recovery, drafts, styles, presets) ran. */
    fun newModel(): EditorViewModel {
        install()
        return EditorViewModel(app).also { vm -> settle { !vm.exportRecoveryBusy } }
    }

    /** Runs the main looper until [done] holds; IO work runs on real threads meanwhile. */
    fun settle(timeoutMs: Long = 20_000, detail: () -> Any? = { null }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out: ${detail()}" }
            Thread.sleep(5)
        }
    }

    /** A JPEG photo of one colour with a lighter top half, written to the cache dir. */
    fun photo(name: String, color: Int = Color.rgb(170, 120, 90), width: Int = 64, height: Int = 48): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        for (y in 0 until height / 2) for (x in 0 until width) bitmap.setPixel(x, y, Color.rgb(230, 220, 200))
        val file = File(app.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    /** The model with [photo] imported into the editor. */
    fun modelWithPhoto(name: String = "a.jpg"): EditorViewModel = newModel().also { vm ->
        vm.importImage(photo(name))
        settle(detail = { vm.message }) { !vm.busy && vm.preview != null && vm.draftList.isNotEmpty() }
    }

    fun galleryCount(): Int =
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }
}
