package com.oblano.color.vm

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.Analytics
import com.oblano.color.data.PresetLibrary
import com.oblano.color.data.PresetStore
import com.oblano.color.data.PresetTransfer
import com.oblano.color.model.Preset
import com.oblano.color.model.Presets
import com.oblano.color.model.Retouch
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    private val analytics = Analytics(application)
    private val presetStore = PresetStore(application)

    // Serialises every read and write of the preset library.
    private val presetMutex = Mutex()

    fun refreshPresets() {
        viewModelScope.launch {
            presetMutex.withLock {
                try {
                    val library = withContext(Dispatchers.IO) { presetStore.load() }
                    setPresetLibrary(library)
                } catch (e: Exception) {
                    // Cancellation is rethrown so a cleared view model stops quietly instead of
                    // reporting a read failure.
                    if (e is CancellationException) throw e
                    setMessage("预设库读取失败：${e.message}")
                }
            }
        }
    }

    private fun changePresets(successMessage: String? = null, change: (PresetLibrary) -> PresetLibrary) {
        viewModelScope.launch {
            presetMutex.withLock {
                setPresetsBusy(true)
                try {
                    // Load, apply the change and persist it off the main thread.
                    val library = withContext(Dispatchers.IO) {
                        // Loading, changing and saving all happen under the mutex, so two quick
                        // edits cannot overwrite each other. If change throws, nothing is saved
                        // and the failure message is shown.
                        val updated = change(presetStore.load())
                        presetStore.save(updated)
                        updated
                    }
                    setPresetLibrary(library)
                    if (successMessage != null) {
                        setMessage(successMessage)
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown rather than shown as a save failure.
                    if (e is CancellationException) throw e
                    setMessage("预设保存失败：${e.message}")
                } finally {
                    // The busy flag is cleared on success, failure and cancellation alike.
                    setPresetsBusy(false)
                }
            }
        }
    }

    fun savePersonalPreset(name: String, includeExposure: Boolean, includeWhiteBalance: Boolean) {
        if (preview == null) return
        commitGesture()
        // Lengths count UTF-16 chars. For example, "   " becomes the default name, and a 30-char
        // name keeps its first 24.
        val safeName = name.trim().take(24).ifEmpty { "我的预设" }
        // Exposure and white balance are kept only when requested; list layers and retouch are cleared.
        val params = params.copy(
            exposure = if (includeExposure) params.exposure else 0f,
            temperature = if (includeWhiteBalance) params.temperature else 0f,
            tint = if (includeWhiteBalance) params.tint else 0f,
            hsl = emptyList(),
            retouch = Retouch(),
            masks = emptyList()
        )
        val preset = Preset(
            "user_${UUID.randomUUID()}",
            safeName,
            "个人调色配方",
            params,
            includeExposure,
            includeWhiteBalance
        )
        changePresets {
            it.copy(presets = listOf(preset) + it.presets)
        }
        // This is recorded as soon as the save is queued, before it completes.
        analytics.record(
            "preset_save",
            mapOf("include_exposure" to includeExposure, "include_white_balance" to includeWhiteBalance)
        )
    }
    fun togglePresetFavorite(id: String) = changePresets {
        // Only ids of existing personal or built-in presets can be favourited. An unknown id fails
        // and leaves the library unchanged.
        require(it.presets.any { preset -> preset.id == id } || Presets.BUILT_IN.any { preset -> preset.id == id })
        it.copy(favorites = if (it.favorites.contains(id)) it.favorites - id else it.favorites + id)
    }
    fun deletePersonalPreset(id: String) = changePresets {
        it.copy(
            presets = it.presets.filterNot { preset -> preset.id == id },
            favorites = it.favorites - id
        )
    }

    fun renamePersonalPreset(id: String, name: String) = changePresets("预设名称已更新") {
        val clean = name.trim()
        require(clean.isNotEmpty() && clean.length <= 24 && clean.none(Char::isISOControl)) {
            "名称需为 1～24 个字符，且不能包含控制字符"
        }
        // Only personal presets can be renamed. A preset deleted meanwhile makes the rename fail.
        require(it.presets.any { preset -> preset.id == id }) { "个人预设已不存在，请刷新后重试" }
        it.copy(presets = it.presets.map { preset ->
            if (preset.id == id) preset.copy(name = clean) else preset
        })
    }

    fun importPresets(uri: Uri) = transferPresets {
        val incoming = getApplication<Application>().contentResolver.openInputStream(uri)
            ?.use { input -> PresetTransfer.decode(input) }
            ?: error("无法打开备份文件")
        // The merge is made against freshly loaded data, not the displayed library.
        val merged = PresetTransfer.merge(presetStore.load(), incoming)
        presetStore.save(merged.library)
        merged.library to
            "已导入 ${merged.added} 个预设，跳过 ${merged.skipped} 个重复项；收藏已合并"
    }
}
