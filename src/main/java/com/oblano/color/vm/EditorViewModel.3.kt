package com.oblano.color.vm

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.Analytics
import com.oblano.color.data.Draft
import com.oblano.color.model.AssistedEdit
import com.oblano.color.model.EditParams
import com.oblano.color.model.EditorState
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    internal val analytics: Analytics

    private var correctionSuggestion: EditParams? = null
    private val undoStack = ArrayDeque<EditorState>()
    private val redoStack = ArrayDeque<EditorState>()
    private var gestureBaseline: EditorState? = null

internal val draftMutex = Mutex()

fun restoreDraft(draft: Draft? = draftInfo) {
    val target = draft ?: return
    if (busy || storageBusy) return
    // Any open gesture is committed and the current draft saved before the image is swapped, so
    // unsaved edits to the previous image are kept.
    commitGesture()
    saveDraft()
    busy = true
    viewModelScope.launch {
        try {
            // Loading holds draftMutex so it never overlaps a delete or a storage scan.
            val loaded = draftMutex.withLock { withContext(Dispatchers.IO) { loadDraftImage(getApplication(), target) } }
            applyLoadedImage(loaded.first.imagePath, loaded.second, loaded.first.params, loaded.first.assisted)
            saveDraft()
            analytics.record("editor_open", mapOf("source" to "draft"))
        } catch (error: Throwable) {
            Log.w("OblaNo", "restore failed", error)
            message = "草稿原图不可用：${error.message}"
            refreshDraft()
        } finally {
            busy = false
        }
    }
}

fun deleteDraft(draft: Draft) {
    if (draftsBusy || busy || storageBusy) return
    draftsBusy = true
    viewModelScope.launch {
        draftMutex.withLock {
            try {
                val ok = withContext(Dispatchers.IO) { deleteDraftFile(getApplication(), draft) }
                check(ok) { "删除失败" }
                // If the deleted draft is the open image, the editor is emptied, because its
                // source file no longer exists.
                if (imagePath == draft.imagePath) {
                    imagePath = null
                    preview = null
                    assisted = null
                    params = EditParams()
                    gestureBaseline = null
                    undoStack.clear()
                    redoStack.clear()
                    updateHistoryFlags()
                }
                val freshDrafts = withContext(Dispatchers.IO) { reloadDrafts(getApplication()) }
                publishDrafts(freshDrafts)
                message = "已删除草稿及应用内原图副本，相册不受影响"
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine still stops when cancelled, instead of
                // being reported as a failed delete.
                if (error is CancellationException) throw error
                message = "草稿删除失败：${error.message}"
            } finally {
                draftsBusy = false
            }
        }
    }
}

/**
 * Undo and redo history is dropped because those states belong to the previous image.
 */
private fun applyLoadedImage(path: String, bitmap: Bitmap, restored: EditParams, restoredAssisted: AssistedEdit? = null) {
    imagePath = path
    fileName = File(path).name
    preview = bitmap
    params = restored
    syncLut()
    assisted = restoredAssisted
    // A correction is restored only when it was actually analyzed.
    correctionSuggestion = restoredAssisted?.takeIf { it.correctionAnalyzed }?.correction
    aiGradingSummary = null
    histogram = null
    undoStack.clear()
    redoStack.clear()
    gestureBaseline = null
    selectedMaskIndex = 0
    selectedFaceIndex = 0
    updateHistoryFlags()
}

fun refreshStorageUsage() {
    if (storageLoading) return
    storageLoading = true
    viewModelScope.launch {
        try {
            // The scan runs under draftMutex so usage is not measured while a delete is in
            // progress.
            draftMutex.withLock {
                val usage = withContext(Dispatchers.IO) { loadStorageUsage(getApplication()) }
                storageUsage = usage
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            storageUsage = null
            message = "草稿占用读取失败：${error.message}"
        } finally {
            storageLoading = false
        }
    }
}
}
