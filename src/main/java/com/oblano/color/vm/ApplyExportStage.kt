package com.oblano.color.vm

import com.oblano.color.engine.ExportStage

// Ignores stage updates from an export that has since been superseded.
internal fun applyExportStage(
    model: EditorViewModel,
    generation: Long,
    stage: ExportStage,
) {
    if (generation == model.exportGeneration) model.exportStage = stage
}
