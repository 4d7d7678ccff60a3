/*
 * Renders one entry of a lazy preset shelf as a 104 dp column: a card that applies the preset, a
 * favorite toggle, and a manage dropdown shown only when a delete callback exists. The preset is
 * looked up by index in items, and its applied, favorite and busy states are read from the view
 * model on each composition. The dropdown's open flag is a remembered MutableState that the menu
 * content also receives.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.oblano.color.model.Preset
import com.oblano.color.vm.EditorViewModel

internal class PresetShelfItemContent(
    private val items: List<Preset>,
    private val vm: EditorViewModel,
    private val onDelete: ((Preset) -> Unit)?,
    private val onRename: (Preset) -> Unit,
    private val onExport: (Preset) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val preset = items[index]
        Column(Modifier.width(104.dp)) {
            // Keyed on vm and preset so the click lambdas keep their identity across recompositions
            // and change only when either changes.
            PresetCard(
                preset = preset,
                applied = preset.id == vm.appliedPreset?.id,
                onApply = remember(vm, preset) { PresetShelfApplyPreset(vm, preset) }
            )
            // The label follows membership in favorites, and the button is disabled while
            // presetsBusy is true.
            TextAction(
                text = if (preset.id in vm.presetLibrary.favorites) "★ 已收藏" else "☆ 收藏",
                enabled = !vm.presetsBusy,
                onClick = remember(vm, preset) { PresetShelfToggleFavorite(vm, preset) }
            )
            // The manage menu is only offered when presets can be deleted
            if (onDelete != null) {
                val menuState = remember { mutableStateOf(false) }
                var menu by menuState
                Box {
                    // No remember keys are needed here, since the lambda only writes the
                    // remembered menuState, which stays the same object across recompositions.
                    TextAction("管理", !vm.presetsBusy, onClick = remember { { menu = true } })
                    DropdownMenu(
                        expanded = menu,
                        onDismissRequest = remember { { menu = false } }
                    ) {
                        // The menu's own actions close it through menuState.
                        with(PresetShelfMenuContent(vm, onRename, preset, onExport, onDelete, menuState)) { Content() }
                    }
                }
            }
        }
    }
}
