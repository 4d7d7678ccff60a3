package com.oblano.color.vm

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.Analytics
import com.oblano.color.data.PresetLibrary
import com.oblano.color.data.PresetStore
import com.oblano.color.data.PresetTransfer
import com.oblano.color.model.EditParams
import com.oblano.color.model.EditorState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    private val analytics = Analytics(application)
    private val presetStore = PresetStore(application)
    private val presetMutex = Mutex()
    fun exportPresets(uri: Uri, presetId: String?) { transferPresets {
      val library = presetStore.load()
      // A null presetId exports the whole library; an id that no longer exists fails the export.
      val export = presetId?.let { selected ->
        val preset = library.presets.firstOrNull { it.id == selected } ?: error("个人预设已不存在，无法导出")
        // Favorites shrink to the chosen id, and stay empty if that preset was not a favorite.
        PresetLibrary(listOf(preset), library.favorites.intersect(setOf(selected)))
      } ?: library
      val bytes = PresetTransfer.encode(export)
      // Mode "wt" truncates an existing file, so a shorter backup leaves no old bytes behind.
      val stream = getApplication<Application>().contentResolver.openOutputStream(uri, "wt") ?: error("无法创建备份文件")
      stream.use {
        it.write(bytes)
      }
      library to if (presetId == null) "已导出 ${export.presets.size} 个个人预设及收藏" else "已导出预设「${export.presets.single().name}」"
    } }
    private fun transferPresets(action: () -> Pair<PresetLibrary, String>) { viewModelScope.launch {
      // The lock runs one transfer at a time, and the busy flag spans the whole transfer.
      presetMutex.withLock {
        setPresetsBusy(true)
        try {
          // The action runs on the IO dispatcher, and its result is applied after returning from
          // withContext. Cancellation is rethrown, so it is never shown as a failure message.
          val (library, note) = withContext(Dispatchers.IO) { action() }; setPresetLibrary(library); message = note
        } catch (error: Exception) { if (error is CancellationException) throw error; message = "预设备份操作失败：${error.message}" } finally { setPresetsBusy(false) }
      }
    } }
    // Clears every adjustment but keeps masks, retouch, geometry and repairs.
    fun resetAll() = updateState(EditorState(EditParams(masks = params.masks, retouch = params.retouch, geometry = params.geometry, repairs = params.repairs)), true)
    fun refreshStyles() { viewModelScope.launch { try { setStyleProfiles(withContext(Dispatchers.IO) { loadStyleProfiles(this@EditorViewModel) }) } catch (error: Exception) { if (error is CancellationException) throw error; message = "风格读取失败：${error.message}" } } }
    fun prepareStyle(name: String, uris: List<Uri>) { if (!stylesBusy && uris.isNotEmpty() && pendingPortable == null) { stylesBusy = true; viewModelScope.launch { createStyleFromUris(name, uris, this@EditorViewModel) } } }
    /**
     * Dismissal is ignored while busy, so a style being saved keeps its pending entry.
     */
    fun dismissStyleCreation() { if (!stylesBusy) pendingStyle = null }
    fun confirmStyleCreation() { val pending = pendingStyle ?: return; if (stylesBusy) return; stylesBusy = true; viewModelScope.launch { try { withContext(Dispatchers.IO) { saveStyleProfile(this@EditorViewModel, pending) }; pendingStyle = null; refreshStyles(); message = "已建立风格「${pending.profile.name}」，保留全部 ${pending.profile.sampleCount} 张可读参考的分析结果"; analytics.record("style_create", mapOf("samples" to pending.profile.sampleCount)) } catch (error: Exception) { if (error is CancellationException) throw error; message = "风格保存失败：${error.message}" } finally { stylesBusy = false } } }
    fun deleteStyle(id: String) { if (!stylesBusy) viewModelScope.launch { if (!withContext(Dispatchers.IO) { deleteStyleProfile(this@EditorViewModel, id) }) { message = "风格删除失败，请重试"; return@launch }; refreshStyles(); analytics.record("style_delete") } }
    /**
     * The trimmed name is passed on, and the busy flag is set before the launch.
     */
    fun renameStyle(id: String, name: String) { val trimmed = name.trim(); if (!stylesBusy) { stylesBusy = true; viewModelScope.launch { renameStyleProfile(trimmed, this@EditorViewModel, id) } } }
}
