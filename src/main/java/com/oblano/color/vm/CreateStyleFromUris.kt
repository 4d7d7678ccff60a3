/*
 * Validates the style name, the photo count and the library size, then builds a pending style from
 * the reference photos on the IO dispatcher and stores it in pendingStyle. Failures other than
 * cancellation are logged and shown through message.
 */
package com.oblano.color.vm

import android.net.Uri
import android.util.Log
import com.oblano.color.data.PortableData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.createStyleFromUris(name: String, uris: List<Uri>) {
    try {
        val styleName = name.trim()
        // The name is trimmed before the checks, so " abc " passes and is stored as "abc".
        require(styleName.isNotBlank() && styleName.length <= 24 && styleName.none(Character::isISOControl)) { "风格名称需为1～24个有效字符" }
        require(uris.size <= 15) { "最多选择15张参考照片" }
        require(styleProfiles.size < PortableData.MAX_STYLES) { "风格已达100个，请先整理风格库" }
        pendingStyle = withContext(Dispatchers.IO) { buildPendingStyle(uris, styleName) }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the Throwable branch below cannot swallow it.
        throw error
    } catch (error: Throwable) {
        Log.w(EditorViewModel.TAG, "style analysis failed", error)
        message = "风格分析失败：${error.message}"
    } finally {
        // Runs on every exit, including cancellation, so stylesBusy is always reset.
        stylesBusy = false
    }
}

/** Analyzes the reference photos off the main thread and builds the pending style. */
private suspend fun EditorViewModel.buildPendingStyle(
    uris: List<Uri>,
    styleName: String,
): PendingStyleCreation {
    return PendingStyleBuilder(uris, this, styleName)()
}
