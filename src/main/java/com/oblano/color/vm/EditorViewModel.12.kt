package com.oblano.color.vm

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.Analytics
import com.oblano.color.data.Draft
import com.oblano.color.data.DraftStore
import com.oblano.color.engine.BatchExportRunner
import com.oblano.color.engine.ExportControl
import com.oblano.color.model.AssistedEdit
import com.oblano.color.model.EditParams
import com.oblano.color.model.EditorState
import com.oblano.color.model.LutProfile
import com.oblano.color.model.StyleProfile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.collections.ArrayDeque

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var drafts: DraftStore
    lateinit var analytics: Analytics
    private lateinit var undoStack: ArrayDeque<EditorState>
    private lateinit var redoStack: ArrayDeque<EditorState>
    /** Parsed LUT profiles by id; null = attempted and unavailable. */
    private lateinit var lutCache: MutableMap<String, LutProfile?>
    private var lutRequest: Long = 0

    /** Cancel handle + job of the running style batch. */
    private var styleBatchControl: ExportControl? = null
    private var styleBatchJob: Job? = null

    /**
     * Applies [profile] at [strength] to the open photo and the stored drafts
     * and exports them as one batch.
     */
    fun batchApplyStyleAndExport(profile: StyleProfile, strength: Float) {
        // Only one batch or long-running operation runs at a time; a second call is ignored.
        if (styleBatchBusy || lutBatchBusy || busy || exportStage != null || storageBusy) return
        commitGesture()
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        val safeStrength = strength.coerceIn(0f, 1f)
        styleBatchBusy = true
        styleBatchProgress = 0f
        styleBatchStage = "正在读取草稿"
        styleBatchJob = viewModelScope.launch {
            try {
                // Captured after commitGesture(), so the open photo's draft carries current params.
                val openPath = imagePath
                val openPhoto = if (openPath != null && preview != null) {
                    Draft(openPath, params, System.currentTimeMillis(), assisted)
                } else {
                    null
                }
                val outcome = BatchExportRunner.run(
                    context = getApplication(),
                    store = drafts,
                    openDraftPath = openPath,
                    openDraft = openPhoto,
                    label = "风格 ${profile.name}",
                    buildParams = { draft ->
                        // The style goes on fresh base params; masks, retouch, geometry
                        // and repairs of the draft are kept.
                        val edit = (draft.assisted ?: AssistedEdit(EditParams())).copy(
                            base = EditParams(),
                            style = profile,
                            styleStrength = safeStrength,
                            lut = null,
                        )
                        draft.copy(
                            params = edit.render(
                                draft.params.masks,
                                draft.params.retouch,
                                draft.params.geometry,
                                draft.params.repairs,
                            ),
                            assisted = edit,
                        )
                    },
                    onProgress = { stage, fraction ->
                        styleBatchStage = stage
                        styleBatchProgress = fraction
                    },
                    onControl = { styleBatchControl = it },
                )
                if (outcome.empty) {
                    message = "没有可批量处理的草稿"
                } else {
                    // The on-screen preview follows the batch unless another photo
                    // was opened mid-run.
                    if (openPath != null && imagePath == openPath) {
                        applyStyle(profile, safeStrength)
                    }
                    val base = "批量风格完成：成功 ${outcome.succeeded} 张" +
                        if (outcome.failed > 0) "，失败 ${outcome.failed} 张" else ""
                    message = base
                    analytics.record(
                        "style_batch",
                        mapOf(
                            "success" to outcome.succeeded,
                            "failed" to outcome.failed,
                            "strength" to safeStrength,
                        ),
                    )
                }
            } catch (e: CancellationException) {
                // Already-exported results are kept; say so plainly.
                message = "批量风格已取消，已完成的结果保留"
            } catch (e: Exception) {
                // Cancellation is caught first, so only other failures reach this branch.
                Log.w("OblaNo", "batch style failed", e)
                message = "批量风格失败：${e.message}"
            } finally {
                // Runs on success, failure and cancel, so the busy flag and stage text are always
                // cleared. Progress keeps its last value.
                styleBatchControl = null
                styleBatchBusy = false
                styleBatchStage = ""
            }
        }
    }

    /** Asks the running style batch to cancel. */
    fun cancelStyleBatch() {
        // This only signals the export control. Before the runner has handed one over, only the
        // stage text changes.
        styleBatchControl?.cancel()
        styleBatchStage = "正在取消批量风格…"
    }

    private fun syncLut() {
        val ref = params.lut?.takeIf { it.intensity > 0f }
        if (ref == null) {
            // Bumping the counter makes any load still running fail its request check, so it
            // cannot bring the cleared LUT back.
            lutRequest++                      // invalidate any in-flight load
            activeLutData = null
            return
        }
        if (activeLutData?.id == ref.id) return
        // Failed loads are cached as null, so the missing-file message appears once per load
        // attempt, not on every later sync.
        if (lutCache.containsKey(ref.id)) {
            activeLutData = lutCache[ref.id]
            return
        }
        val req = ++lutRequest
        viewModelScope.launch {
            val data = withContext(Dispatchers.IO) { loadLut(ref) }
            lutCache[ref.id] = data
            // The cache is filled even for a stale load, but the result is shown only if no newer
            // request was made and params still point at this LUT.
            if (req != lutRequest || params.lut?.id != ref.id) return@launch
            activeLutData = data
            if (data == null) message = "LUT 文件缺失：${ref.title}，请重新导入"
        }
    }

    /** Keeps the face and mask selection indices within range. */
    private fun normalizeSelection() {
        // coerceIn throws when the upper bound is below 0, so with no faces the bound is clamped
        // to 0 and the index becomes 0 rather than -1.
        selectedFaceIndex = selectedFaceIndex.coerceIn(0, (params.retouch.faces.size - 1).coerceAtLeast(0))
        val masks = params.masks
        if (masks.isEmpty()) {
            if (selectedMaskIndex != 0) selectedMaskIndex = 0
        } else if (selectedMaskIndex !in masks.indices) {
            // An out-of-range index is moved to the last mask; for example, index 4 after the list
            // drops to 3 masks becomes 2.
            selectedMaskIndex = masks.lastIndex
        }
    }

    private fun updateHistoryFlags() {
        // The undo and redo flags follow whether each stack is empty.
        canUndo = undoStack.isNotEmpty()
        canRedo = redoStack.isNotEmpty()
    }
}
