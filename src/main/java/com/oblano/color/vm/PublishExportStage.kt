/*
 * Switches to the main dispatcher so that applyExportStage compares the generation and sets the
 * stage there, which drops updates from superseded exports.
 */
package com.oblano.color.vm

import com.oblano.color.engine.ExportStage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun publishExportStage(
    model: EditorViewModel,
    generation: Long,
    stage: ExportStage,
) {
    withContext(Dispatchers.Main) { applyExportStage(model, generation, stage) }
}
