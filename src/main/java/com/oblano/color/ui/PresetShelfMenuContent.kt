/*
 * Supplies the rename, export and delete entries of one preset's dropdown menu. Each entry first
 * closes the menu through the shared expanded state, then runs its callback with the bound preset.
 * All three entries are disabled while the view model reports presets as busy.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblano.color.model.Preset
import com.oblano.color.vm.EditorViewModel

internal class PresetShelfMenuContent(
    private val vm: EditorViewModel,
    private val onRename: ((Preset) -> Unit)?,
    private val preset: Preset,
    private val onExport: ((Preset) -> Unit)?,
    private val onDelete: (Preset) -> Unit,
    private val expanded: MutableState<Boolean>,
) { @Composable
fun ColumnScope.Content() {
    // Rename and export callbacks may be null, in which case the entry only closes the menu.
    DropdownMenuItem(text = { Text(LocalAppStrings.current.shelfRename) }, onClick = { expanded.value = false; onRename?.invoke(preset) }, enabled = !vm.presetsBusy)
    DropdownMenuItem(text = { Text(LocalAppStrings.current.shelfExport) }, onClick = { expanded.value = false; onExport?.invoke(preset) }, enabled = !vm.presetsBusy)
    DropdownMenuItem(text = { Text(LocalAppStrings.current.shelfDelete) }, onClick = { expanded.value = false; onDelete(preset) }, enabled = !vm.presetsBusy)
}
}
