package com.oblano.color.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.model.EditParams
import com.oblano.color.model.EditorState
import com.oblano.color.model.Geometry
import com.oblano.color.model.Retouch
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    private val undoStack = ArrayDeque<EditorState>()
    private val redoStack = ArrayDeque<EditorState>()
    private val draftMutex = Mutex()
    private var draftGeneration = 0L
    private var gestureBaseline: EditorState? = null

    private var correctionSuggestion: EditParams? = null

    fun clearAllDrafts() {
        // A request made while any operation is busy is ignored, not queued.
        if (busy || draftsBusy || storageBusy || correctionBusy) return
        storageBusy = true
        draftGeneration++
        viewModelScope.launch {
            // Holding the mutex serializes this with other work that locks draftMutex.
            draftMutex.withLock {
                try {
                    try {
                        withContext(Dispatchers.IO) { clearDraftFiles(getApplication()) }
                        message = "已清空全部草稿和应用内原图副本，相册、预设和风格保留"
                    } catch (t: Exception) {
                        // Cancellation is rethrown so it is not reported as a failed clear.
                        if (t is CancellationException) throw t
                        message = "草稿清理未完成：${t.message}"
                    }
                } finally {
                    // The editor is reset and the draft list reloaded even when clearing failed.
                    imagePath = null
                    fileName = ""
                    preview = null
                    draftThumb = null
                    assisted = null
                    correctionSuggestion = null
                    params = EditParams()
                    histogram = null
                    selectedMaskIndex = 0
                    gestureBaseline = null
                    undoStack.clear()
                    redoStack.clear()
                    updateHistoryFlags()
                    try {
                        val (loadedDrafts, usage) = withContext(Dispatchers.IO) { loadDrafts(getApplication()) }
                        publishDrafts(loadedDrafts)
                        setStorageUsage(usage)
                    } catch (t: Exception) {
                        if (t is CancellationException) throw t
                        setStorageUsage(null)
                        message = "草稿清理后读取失败：${t.message}，请重试清理或重新打开"
                    }
                    storageBusy = false
                }
            }
        }
    }

    /**
     * Replaces all editing parameters while preserving assisted-edit context when only
     * a local control changes.
     */
    fun updateParams(newParams: EditParams, commitNow: Boolean = false) {
        // Signature of the current parameters with the local-only fields blanked out.
        val previousSignature = params.copy(
            masks = emptyList(),
            retouch = Retouch(),
            geometry = Geometry(),
            localAdjustments = emptyList()
        )
        val nextSignature = newParams.copy(
            masks = emptyList(),
            retouch = Retouch(),
            geometry = Geometry(),
            localAdjustments = emptyList()
        )
        // Assisted context survives only when the edit touches masks, retouch, geometry or local
        // adjustments alone. Any change to the remaining parameters drops it, because the
        // signatures compare with those four fields reset.
        val keepAssisted = nextSignature == previousSignature
        updateState(EditorState(newParams, if (keepAssisted) assisted else null), commitNow)
    }

    internal fun updateState(next: EditorState, commitNow: Boolean = false) {
        val current = currentState()
        // An unchanged state creates no undo entry and no draft save.
        if (next == current) return
        if (commitNow) {
            // Any pending gesture is committed first, so its baseline goes onto the undo stack
            // ahead of this state.
            commitGesture()
            pushUndo(currentState())
            restoreState(next)
            saveDraft()
        } else {
            // The baseline is captured only at the first step of a gesture, so later steps in the
            // same gesture do not move it.
            if (gestureBaseline == null) gestureBaseline = current
            restoreState(next)
        }
    }

    fun selectMask(index: Int) {
        // An out-of-range index leaves the selection unchanged.
        if (index in params.masks.indices) selectedMaskIndex = index
    }

    fun selectFace(index: Int) {
        // The pending gesture is committed even when the index is out of range.
        commitGesture()
        if (index in params.retouch.faces.indices) selectedFaceIndex = index
    }

}
