/*
 * Backs a support chat screen: it holds Compose-observable state for the message thread, queued
 * image attachments, two busy flags and a status line, and it works through SupportClient and
 * SupportStore. Picked images are decoded, downscaled and JPEG-compressed off the main thread into
 * data URLs and queued in pendingImages. send then posts them with the text, stores the returned
 * token and replaces messages. refresh re-reads the thread for an existing token, and busy keeps
 * send and refresh from overlapping. clearLocal drops the stored token and all local state.
 */
package com.oblano.color.vm

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.StatsStore
import com.oblano.color.data.SupportStore
import com.oblano.color.media.SupportClient
import com.oblano.color.media.SupportMessage
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SupportViewModel(application: Application) : AndroidViewModel(application) {
    // The thread is held by the server; the locally stored token identifies it
    // so that later messages are appended to the same thread.
    var messages by mutableStateOf<List<SupportMessage>>(emptyList())
        private set
    var pendingImages by mutableStateOf<List<String>>(emptyList())
        private set
    var busy by mutableStateOf(false)
        private set
    var imageBusy by mutableStateOf(false)
        private set
    var status by mutableStateOf<String?>(null)
        private set
    var loaded by mutableStateOf(false)
        private set

    /**
     * A null token makes refresh return at once and makes send pass null to SupportClient. After
     * each successful send, the token is replaced by the one the server returns.
     */
    private var token = SupportStore.token(application)

    init {
        // Only users who already have a support thread load it from the server.
        if (token != null) refresh()
    }

    fun deviceSummary(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}, v0.12.0)"
    }

    fun attachImages(uris: List<Uri>) {
        // A second pick made while encoding is still running is ignored, not queued.
        if (uris.isEmpty() || imageBusy) return
        // This is the number of slots left under the three-image cap. For example, with 2 images
        // pending and 4 URIs picked, only the first URI is encoded.
        val remaining = (3 - pendingImages.size).coerceAtLeast(0)
        if (remaining == 0) {
            status = "单条反馈最多附带 3 张图片"
            return
        }
        imageBusy = true
        viewModelScope.launch {
            try {
                val encoded = withContext(Dispatchers.IO) {
                    // URIs that can't be opened or decoded yield null and are dropped, so encoded
                    // may be shorter than requested.
                    uris.take(remaining).mapNotNull(::encodeUriToDataUrl)
                }
                if (encoded.isEmpty()) {
                    status = "未能读取所选图片，请换一张重试"
                } else {
                    // take(3) applies the cap again to the list as it stands when encoding
                    // finishes.
                    pendingImages = (pendingImages + encoded).take(3)
                    status = null
                }
            } catch (error: Throwable) {
                status = "图片处理失败：${error.message ?: "未知错误"}"
            } finally {
                imageBusy = false
            }
        }
    }

    fun removePendingImage(index: Int) {
        // Out-of-range indexes are ignored. The list is copied so that Compose sees a new value.
        if (index !in pendingImages.indices) return
        pendingImages = pendingImages.toMutableList().also { it.removeAt(index) }
    }

    fun send(text: String, onSent: () -> Unit = {}) {
        val value = text.trim()
        val images = pendingImages
        // A send needs text or at least one image. It is refused while a send, refresh or image
        // encoding is running.
        if ((value.isEmpty() && images.isEmpty()) || busy || imageBusy) return
        busy = true
        status = null
        viewModelScope.launch {
            try {
                // Any failure reading settings falls back to an empty id instead of aborting the
                // send.
                val installId = runCatching {
                    StatsStore(getApplication<Application>()).loadSettings().installId.take(13)
                }.getOrDefault("")
                val thread = SupportClient.send(value, token, images, installId)
                token = thread.token
                SupportStore.save(getApplication<Application>(), thread.token)
                SupportStore.markAdminMessagesRead(getApplication<Application>(), thread.messages)
                messages = thread.messages
                // The sent attachments are cleared only after a successful send; on failure they
                // stay for a retry, and ones attached during the send stay too.
                pendingImages = pendingImages - images.toSet()
                status = "已提交至开发者工单通道，回复或发放兑换码后会在此显示"
                onSent()
            } catch (error: Throwable) {
                status = error.message ?: "发送失败"
            } finally {
                busy = false
                // loaded is set even after a failed send, so later refresh errors no longer
                // overwrite status.
                loaded = true
            }
        }
    }

    fun refresh() {
        // The token is captured once, so the fetch uses the value present at call time.
        val current = token ?: return
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                val thread = SupportClient.fetch(current)
                SupportStore.markAdminMessagesRead(getApplication<Application>(), thread.messages)
                messages = thread.messages
                loaded = true
            } catch (error: Throwable) {
                // Fetch errors are shown only until the thread has loaded once. After that, a
                // failed refresh keeps the existing messages and status.
                if (!loaded) status = error.message ?: "读取会话失败"
            } finally {
                busy = false
            }
        }
    }

    fun clearLocal() {
        SupportStore.clear(getApplication<Application>())
        token = null
        messages = emptyList()
        pendingImages = emptyList()
        // Only local state is cleared here; no server call is made.
        status = "已清除本地会话；服务端历史按保留策略处理"
    }

    fun clearStatus() {
        status = null
    }

    private fun encodeUriToDataUrl(uri: Uri): String? {
        val source = getApplication<Application>().contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it)
        } ?: return null
        // The longer side is fitted to 960 px and the image is never enlarged. For example,
        // 3840×2160 gives a scale of 0.25, producing 960×540.
        val scale = (960f / maxOf(source.width, source.height)).takeIf { it < 1f } ?: 1f
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                source,
                (source.width * scale).roundToInt().coerceAtLeast(1),
                (source.height * scale).roundToInt().coerceAtLeast(1),
                true,
            )
        } else source
        val bytes = ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 76, output)
            // The first pass uses quality 76. If it exceeds 260000 bytes, the bitmap is compressed
            // again at 58 into a fresh stream, and that result is kept whatever its size.
            output.toByteArray().takeIf { it.size <= 260_000 }
                ?: ByteArrayOutputStream().let { fallback ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 58, fallback)
                    fallback.toByteArray()
                }
        }
        // The scaled copy and the source are recycled only after compression. When no scaling
        // happened they are the same object, so it is recycled once.
        if (bitmap !== source) bitmap.recycle()
        source.recycle()
        // Empty output, or output still above 360000 bytes after the fallback, returns null, which
        // attachImages drops.
        if (bytes.isEmpty() || bytes.size > 360_000) return null
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
