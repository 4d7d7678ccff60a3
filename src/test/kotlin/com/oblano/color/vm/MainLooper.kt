package com.oblano.color.vm

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * viewModelScope runs on the main looper under Robolectric while IO work runs on real threads:
 * runs the looper (its clock moving on, so delays elapse) until [done] holds or [timeoutMs] passes.
 */
fun awaitMain(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting on the view model" }
        Thread.sleep(20)
    }
}

/** A small PNG file in [dir] as a file:// uri, the way a picker hands a photo over. */
fun pngUri(dir: File, name: String, color: Int = Color.rgb(200, 120, 60)): Uri {
    val file = File(dir, name)
    val bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}
