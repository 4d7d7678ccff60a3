package com.oblano.color.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import com.oblano.color.vm.EditorViewModel

/** Re-invokes the editor content composable with its captured arguments and change flags. */
class EditorContentRestartLambda(
    val viewModel: EditorViewModel,
    val maskVisible: Boolean,
    val cropVisible: Boolean,
    val brushSize: Float,
    val onToolSelected: (Tool) -> Unit,
    val zoom: Float,
    val brushColor: Long,
    val maskMode: Boolean,
    val cropMode: Boolean,
    val cloneMode: Boolean,
    val canUndo: Boolean,
    val canRedo: Boolean,
    val maskTools: MaskTools,
    val cropTools: CropTools,
    val cloneTools: CloneTools,
    val previewContent: @Composable () -> Unit,
    val changed: Int,
    val changedHigh: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments are passed by position, so their order must match editorScreenContent's parameters
     * exactly. A swapped pair of Booleans or Floats would still compile. The change flags are
     * forwarded unchanged.
     */
    override fun invoke(composer: Composer, force: Int) {
        editorScreenContent(viewModel, maskVisible, cropVisible, brushSize, onToolSelected, zoom, brushColor, maskMode, cropMode, cloneMode, canUndo, canRedo, maskTools, cropTools, cloneTools, previewContent, changed, changedHigh, composer, force)
    }
}
