package com.oblano.color.vm

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.Analytics
import com.oblano.color.data.RecipeCode
import com.oblano.color.engine.SmartSegmenter
import com.oblano.color.model.AssistedEdit
import com.oblano.color.model.EditParams
import com.oblano.color.model.EditorState
import com.oblano.color.model.MaskKind
import com.oblano.color.model.MaskShape
import com.oblano.color.model.Preset
import com.oblano.color.model.Presets
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(
  application: Application,
  private val analytics: Analytics,
) : AndroidViewModel(application) {

  // State captured when a continuous gesture starts; committed or rolled back when it ends.
  private var gestureBaseline: EditorState? = null

  private val undoStack = ArrayDeque<EditorState>()

  private val redoStack = ArrayDeque<EditorState>()

  private fun pushUndo(previous: EditorState) {
    undoStack.addLast(previous)
    // The undo history keeps at most 50 entries, and the oldest is dropped first. Any new edit
    // clears the redo stack, so redo only works right after an undo.
    if (undoStack.size > 50) undoStack.removeFirst()
    redoStack.clear()
    updateHistoryFlags()
  }

  fun addSmartMask(target: SmartSegmenter.Target) {
    val preview = preview ?: return
    if (smartMaskBusy || busy || storageBusy) return
    if (params.masks.size >= 4) {
      message = "最多 4 个蒙版，请先删除一个后再生成智能选区"
      return
    }
    // An open gesture is closed first so it becomes its own undo step, separate from the new mask.
    commitGesture()
    smartMaskBusy = true
    // Face regions are read here, before the switch to the background dispatcher, so the
    // computation works from a fixed copy.
    val existingFaces = params.retouch.faces.map { it.region }
    viewModelScope.launch {
      try {
        val mask = withContext(Dispatchers.Default) {
          createSmartMask(preview, target, existingFaces)
        }
        // The image may have changed while the mask was being computed.
        if (this@EditorViewModel.preview !== preview) return@launch
        val nextMasks = params.masks + mask
        updateParams(params.copy(masks = nextMasks), true)
        selectedMaskIndex = nextMasks.lastIndex
        message = "已生成「${target.label}」选区，可直接微调局部曝光、色温与细节"
        analytics.record("smart_mask_add", mapOf("target" to target.name.lowercase()))
      } catch (error: Exception) {
        // Cancellation is rethrown so that a cancelled scope stops the coroutine instead of
        // showing up as a failed mask.
        if (error is CancellationException) throw error
        message = "智能选区生成失败：${error.message}"
      } finally {
        smartMaskBusy = false
      }
    }
  }

  fun exportRecipeCode(title: String = ""): String {
    val exportTitle = title.ifBlank { appliedPreset?.name ?: appliedStyle?.name ?: "暗房配方" }
    return RecipeCode.encode(params, exportTitle)
  }

  fun applyRecipeCode(rawCode: String): Boolean = try {
    val recipe = RecipeCode.decode(rawCode, params)
    updateParams(recipe.params, true)
    message = "已导入配方口令「${recipe.title}」"
    true
  } catch (error: Exception) {
    message = error.message ?: "无效的配方口令"
    false
  }

  fun duplicateSelectedMask() {
    val mask = selectedMask ?: return
    if (params.masks.size >= 4) {
      message = "最多 4 个蒙版，请先删除一个"
      return
    }
    // The base name is cut to 22 characters before the suffix is added, and a blank name uses a
    // fallback.
    val clone = mask.copy(name = "${mask.name.ifBlank { "副本" }.take(22)} 副本")
    val nextMasks = params.masks + clone
    updateParams(params.copy(masks = nextMasks), true)
    selectedMaskIndex = nextMasks.lastIndex
    message = "已复制当前蒙版"
  }

  fun replaceSelectedKind(kind: MaskKind) {
    val preview = preview ?: return
    // With no masks, "replace" falls back to adding a new mask.
    if (params.masks.isEmpty()) { addMask(kind); return }
    val shape = MaskShape.create(kind, preview.width.toFloat() / preview.height)
    updateSelectedMask(true) { it.copy(shape = shape, enabled = true) }
  }

  fun deleteSelectedMask() {
    val index = selectedMaskIndex
    if (index !in params.masks.indices) return
    updateParams(params.copy(masks = params.masks.filterIndexed { i, _ -> i != index }), true)
    // After removal the index is clamped to the shorter list. An empty list has lastIndex −1, so
    // the index becomes 0.
    selectedMaskIndex = index.coerceAtMost(params.masks.lastIndex).coerceAtLeast(0)
  }

  fun clearSelectedShape() {
    val preview = preview ?: return
    updateSelectedMask(true) { mask ->
      mask.copy(
        shape = MaskShape.create(mask.shape.kind, preview.width.toFloat() / preview.height),
        brushMask = null,
      )
    }
  }

  fun cancelGesture() {
    gestureBaseline?.let { restoreState(it) }
    gestureBaseline = null
  }

  fun commitGesture() {
    val baseline = gestureBaseline ?: return
    gestureBaseline = null
    // A gesture that ends where it began adds no undo entry and leaves the redo stack as it was.
    if (baseline != currentState()) {
      pushUndo(baseline)
      saveDraft()
    }
    normalizeSelection()
  }

  fun undo() {
    // An open gesture is committed first, so undo reverts it rather than an earlier step.
    commitGesture()
    val previous = undoStack.removeLastOrNull() ?: return
    redoStack.addLast(currentState())
    restoreState(previous)
    updateHistoryFlags()
    saveDraft()
  }

  fun redo() {
    commitGesture()
    val next = redoStack.removeLastOrNull() ?: return
    undoStack.addLast(currentState())
    restoreState(next)
    updateHistoryFlags()
    saveDraft()
  }

  fun applyPreset(preset: Preset) {
    val oldCorrection = assisted?.correction ?: EditParams()
    val strength = correctionStrength
    // This removes the old correction as far as the current strength applied it. For example,
    // exposure 0.8 with correction 0.5 at strength 0.6 gives 0.8 − 0.3 = 0.5. Only exposure,
    // temperature and tint are carried over; other fields take EditParams defaults.
    val withoutCorrection = EditParams(
      exposure = params.exposure - oldCorrection.exposure * strength,
      temperature = params.temperature - oldCorrection.temperature * strength,
      tint = params.tint - oldCorrection.tint * strength,
    )
    val next = (assisted ?: AssistedEdit(correction = withoutCorrection)).copy(
      correction = withoutCorrection,
      style = null,
      preset = preset,
      strength = 1f
    )
    updateState(
      EditorState(
        next.render(params.masks, params.retouch, params.geometry, params.repairs),
        next,
      ),
      true,
    )
    val isBuiltIn = Presets.BUILT_IN.any { it.id == preset.id }
    analytics.record("preset_apply", mapOf("builtin" to isBuiltIn))
  }

  fun updatePresetStrength(value: Float) {
    // This only has an effect while a preset is applied.
    val current = assisted?.takeIf { it.preset != null } ?: return
    val next = current.copy(strength = value.coerceIn(0f, 1f))
    updateState(
      EditorState(
        next.render(params.masks, params.retouch, params.geometry, params.repairs),
        next,
      ),
    )
  }

  fun clearPreset() {
    val current = assisted ?: return
    if (current.preset == null) return
    val next = current.copy(preset = null)
    updateState(
      EditorState(
        next.render(params.masks, params.retouch, params.geometry, params.repairs),
        next,
      ),
      true,
    )
  }

}
