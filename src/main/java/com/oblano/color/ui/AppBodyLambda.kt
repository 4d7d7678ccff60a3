package com.oblano.color.ui

import androidx.compose.runtime.Composer
import com.oblano.color.vm.EditorViewModel

private class AppBodyLambda(
    private val model: EditorViewModel,
    private val mode: ThemeMode,
    private val onModeChange: (ThemeMode) -> Unit,
    private val items: List<TemplateCategory>,
    private val index: Int,
    private val onPick: (TemplateCategory) -> Unit,
    private val onAction: (Screen) -> Unit,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val onAction8: () -> Unit,
    private val onSelect: (PbnTemplate) -> Unit,
    private val indexA: Int,
    private val indexB: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        MainMenu(model, mode, onModeChange, items, index, onPick, onAction, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, onSelect, indexA, indexB, p1, p2)
    }
}
