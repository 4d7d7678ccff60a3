package com.oblano.color.vm

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.Analytics
import com.oblano.color.model.AssistedEdit
import com.oblano.color.model.EditParams
import com.oblano.color.model.EditorState
import com.oblano.color.model.StyleFixes
import com.oblano.color.model.StyleProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(
    application: Application,
    private val analytics: Analytics,
) : AndroidViewModel(application) {

    fun exportPortable(uri: Uri) {
        if (stylesBusy) return
        stylesBusy = true
        viewModelScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { createPortableBytes() }
                withContext(Dispatchers.IO) { writePortable(uri, bytes) }
                message = "已导出风格与修图偏好；个人数据包不含照片、人脸坐标或蒙版"
            } catch (exception: Exception) {
                // Coroutine cancellation must be rethrown, or a cancelled export would show a
                // failure message and the cancellation would stop here.
                if (exception is CancellationException) throw exception
                message = "个人数据导出失败：${exception.message}"
            } finally {
                stylesBusy = false
            }
        }
    }

    fun importPortable(uri: Uri) {
        if (stylesBusy) return
        stylesBusy = true
        viewModelScope.launch {
            try {
                val incoming = withContext(Dispatchers.IO) { readIncoming(uri) }
                // Reading only stages the import; stored styles and preference change only in
                // confirmPortableImport.
                pendingPortable = incoming
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                message = "个人数据导入失败，未改动现有数据：${exception.message}"
            } finally {
                stylesBusy = false
            }
        }
    }

    fun dismissPortableImport() {
        // Ignored while busy, so a running confirm keeps its pending import.
        if (!stylesBusy) pendingPortable = null
    }

    fun confirmPortableImport(replacePreference: Boolean) {
        val incoming = pendingPortable ?: return
        // The merge replaces the retouch preference too, so it waits while either the styles or
        // the retouch preference is busy.
        if (stylesBusy || retouchPreferenceBusy) return
        stylesBusy = true
        viewModelScope.launch {
            try {
                val done = withContext(Dispatchers.IO) {
                    mergePortable(incoming, replacePreference)
                }
                styleProfiles = done.second.styles
                retouchPreference = done.second.retouch
                // Cleared only on success; on failure the pending import stays so it can be
                // confirmed again.
                pendingPortable = null
                message =
                    "已导入 ${done.first.additions.size} 个风格，跳过 ${done.first.skipped} 个重复项" +
                        if (replacePreference && incoming.retouch != null) "；修图偏好已恢复" else "；原修图偏好保留"
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                message = "个人数据导入失败：${exception.message}"
            } finally {
                stylesBusy = false
            }
        }
    }

    // Applying a style starts from fresh base params and neutral style fixes.
    fun applyStyle(profile: StyleProfile, strength: Float = minOf(profile.analysis?.suggestedStrength ?: styleStrength, 0.8f)) {
        val current = assisted ?: AssistedEdit(EditParams())
        // Resets base params, reference and fixes, keeping the existing masks, retouch, geometry
        // and repairs.
        val next = current.copy(base = EditParams(), style = profile, styleStrength = strength.coerceIn(0f, 1f), reference = null, styleFixes = StyleFixes())
        updateState(EditorState(next.render(params.masks, params.retouch, params.geometry, params.repairs), next), commitNow = true)
        analytics.record("style_apply", mapOf("strength" to strength.coerceIn(0f, 1f)))
    }

    fun updateStyleStrength(value: Float) {
        val current = assisted?.takeIf { it.style != null } ?: return
        val next = current.copy(styleStrength = value.coerceIn(0f, 1f))
        // Unlike the other style actions, commitNow is left at its default here.
        updateState(EditorState(next.render(params.masks, params.retouch, params.geometry, params.repairs), next))
    }

    fun clearStyle() {
        val current = assisted?.takeIf { it.style != null } ?: return
        val next = current.copy(style = null)
        updateState(EditorState(next.render(params.masks, params.retouch, params.geometry, params.repairs), next), commitNow = true)
    }

    fun toggleStyleFix(kind: String) {
        val current = assisted?.takeIf { it.style != null } ?: return
        // A positive fix becomes 0; zero or less becomes 1. Unknown kinds leave the state
        // unchanged.
        val fixes = when (kind) {
            "warmth" -> current.styleFixes.copy(warmth = if (current.styleFixes.warmth > 0f) 0f else 1f)
            "gray" -> current.styleFixes.copy(gray = if (current.styleFixes.gray > 0f) 0f else 1f)
            "skin" -> current.styleFixes.copy(skin = if (current.styleFixes.skin > 0f) 0f else 1f)
            else -> return
        }
        val next = current.copy(styleFixes = fixes)
        updateState(EditorState(next.render(params.masks, params.retouch, params.geometry, params.repairs), next), commitNow = true)
    }

    fun resetStyleFixes() {
        // Does nothing when fixes are already neutral, so no commit is made.
        val current = assisted?.takeIf { it.style != null && !it.styleFixes.isNeutral() } ?: return
        val next = current.copy(styleFixes = StyleFixes())
        updateState(EditorState(next.render(params.masks, params.retouch, params.geometry, params.repairs), next), commitNow = true)
    }

}
