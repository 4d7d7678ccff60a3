package com.oblano.color.vm

import android.graphics.Bitmap
import android.util.Log

import com.oblano.color.data.ModelEndpoint
import com.oblano.color.engine.AiColorist
import com.oblano.color.engine.Histogram
import com.oblano.color.media.AiClient
import com.oblano.color.model.AssistedEdit
import com.oblano.color.model.EditParams
import com.oblano.color.model.EditorState
import com.oblano.color.model.Geometry
import com.oblano.color.model.Preset
import com.oblano.color.model.Retouch

import java.util.concurrent.CancellationException

/**
 * Ask the configured vision model to devise a whole-image grading recipe from
 * the given bitmap and histogram. The call is asynchronous, so we guard against
 * the user switching images while it runs by comparing the path captured at
 * request-time with the live one.
 *
 * The suggestion is applied as a preset without masks, retouch, geometry or
 * repairs; the current ones of the image are kept when rendering.
 */
suspend fun EditorViewModel.applyAiColorGrading(endpoint: ModelEndpoint, display: Bitmap, intent: String, histSnapshot: Histogram?, targetPath: String?) {
    // Clearing the busy flag in finally also covers the early return below and any failure,
    // including cancellation.
    try {
        val raw = AiClient.suggestColorGrading(endpoint, display, AiColorist.buildSystemPrompt(), AiColorist.buildUserPrompt(intent, histSnapshot))
        // A reply for an image that is no longer open is dropped, so it never overwrites the new
        // image's edits.
        if (imagePath != targetPath) return
        val suggestion = AiColorist.parseResponse(raw, params)
        // The timestamp gives each suggestion its own preset id.
        val preset = Preset("ai_${System.currentTimeMillis()}", "✦ ${suggestion.title}",
            suggestion.rationale.ifBlank { "AI 审美调色配方" },
            suggestion.params.copy(masks = emptyList(), retouch = Retouch(), geometry = Geometry(), repairs = emptyList()),
            true, true)
        // Only the preset carries the grading, at full intensity, on top of default parameters.
        val aiEdit = AssistedEdit(EditParams(), style = null, preset = preset, presetStrength = 1f)
        // Passing the current masks, retouch, geometry and repairs into render keeps the user's
        // local work on the graded result.
        updateState(EditorState(aiEdit.render(params.masks, params.retouch, params.geometry, params.repairs), aiEdit), commitNow = true)
        aiGradingSummary = "${suggestion.title}：${suggestion.rationale}"
        message = "已应用 AI 调色「${suggestion.title}」，可调节预设强度或撤销"
        analytics.record("ai_color_grade")
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops instead of showing it as a
        // failure.
        if (e is CancellationException) throw e
        Log.w(EditorViewModel.TAG, "AI color grading failed", e); message = "AI 调色失败：${e.message}"
    } finally { aiGradingBusy = false }
}
