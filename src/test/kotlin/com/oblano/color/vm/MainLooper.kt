package com.oblano.color.vm

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * viewModelScope runs on the main looper under Robolectric while IO work runs on real threads:
 * runs the looper (its clock moving on, so delays elapse) until [done] holds or [timeoutMs] passes.
 */
fun awaitMain(timeoutMs: Long = 15_000, detail: () -> Any? = { null }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting on the view model: ${detail()}" }
        Thread.sleep(20)
    }
}

/** A small PNG photo in the gallery (the MediaStore stand-in TestHost installs), as a picker hands it over. */
fun galleryPhoto(context: Context, name: String, color: Int = Color.rgb(200, 120, 60)): Uri {
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name)
    })!!
    val bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    context.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return uri
}
