/*
 * Builds the editor screen from top to bottom: two rows of controls, the preview, the active
 * tool's panel and a row of tool tabs. View state is held here as Compose state and handed to
 * EditorPreviewContent to read and write: the selected tab, compare, split and its position, zoom
 * and pan. Edits themselves go through the view model. The mask, crop and clone tool objects are
 * remembered once and passed to both the preview and the tool panel, so both work on the same
 * instances. Each tab's dot comes from hasEdits, except Presets, which asks the view model whether
 * a preset or style is applied.
 */
package com.oblano.color.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.model.EditParams
import com.oblano.color.vm.EditorViewModel
import kotlinx.coroutines.delay

/** Whether a tool tab holds edits, for the dot on its tab. */
private fun EditParams.hasEdits(tool: EditorTool): Boolean = when (tool) {
    EditorTool.Presets -> false // applied presets and styles live in the view model
    EditorTool.Tone -> !isToneNeutral
    EditorTool.Detail -> !isDetailNeutral
    EditorTool.Atmosphere -> !isAtmosphereNeutral
    EditorTool.Curves -> !curves.isIdentity
    EditorTool.Hsl -> !isHslNeutral
    // Masks and repairs are lists, so any entry at all lights the dot; the entries' contents are
    // not checked.
    EditorTool.Masks -> masks.isNotEmpty()
    EditorTool.Retouch -> !retouch.isNeutral
    EditorTool.Lut -> !isLutNeutral
    EditorTool.Geometry -> !geometry.isIdentity
    EditorTool.Clone -> repairs.isNotEmpty()
}

/**
 * The editor: top bar (back, undo/redo, hold to compare, split, zoom, export), the preview with
 * its overlays, the active tool's panel and the tool tabs.
 */
@Composable
fun EditorScreen(vm: EditorViewModel, onBack: () -> Unit) {
    // Only the selected tab uses rememberSaveable and survives recreation; the states below use
    // remember and start again at their defaults, such as split off at 0.5 and zoom 1.
    val tabState = rememberSaveable { mutableStateOf(EditorTool.Tone) }
    val comparingState = remember { mutableStateOf(false) }
    val splitActiveState = remember { mutableStateOf(false) }
    val splitXState = remember { mutableFloatStateOf(0.5f) }
    val zoomState = remember { mutableFloatStateOf(1f) }
    val panState = remember { mutableStateOf(Offset.Zero) }
    // The preview and the tool panel both receive these objects, so they always see the same
    // instances.
    val maskTools = remember { MaskTools() }
    val cropTools = remember { CropTools() }
    val cloneTools = remember { CloneTools() }
    var showExport by remember { mutableStateOf(false) }
    var splitActive by splitActiveState
    // Keyed on zoomState, which is itself remembered, so the label content is built once and then
    // reads zoom from that state.
    val zoomLabel = remember(zoomState) { ZoomLabelContent(zoomState) }

    // A message shows for a moment, then clears itself.
    val message = vm.message
    // Keyed on the message, so a new message restarts the 2600 ms timer; setting it to null
    // relaunches the effect, which then does nothing.
    LaunchedEffect(message) {
        if (message != null) {
            delay(2600)
            vm.setMessage(null)
        }
    }
    // A new photo starts at fit.
    LaunchedEffect(vm.imagePath) {
        // Resets zoom to 1 and pan to zero; this also runs on first composition, when the values
        // already hold those defaults.
        zoomState.floatValue = 1f
        panState.value = Offset.Zero
    }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MorandiIconButton("back", onBack)
            // The buttons are disabled from canUndo and canRedo; the undo and redo calls
            // themselves go to the view model.
            MorandiIconButton("↶", vm::undo, enabled = vm.canUndo)
            MorandiIconButton("↷", vm::redo, enabled = vm.canRedo)
            Spacer(Modifier.weight(1f))
            // Export needs a preview, no busy work and no export stage in progress; the button
            // only opens the dialog composed at the end of this function.
            TextAction("导出", enabled = vm.preview != null && !vm.busy && vm.exportStage == null, emphasized = true) { showExport = true }
        }
        // View controls on a second row, so the bar fits narrow screens.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            zoomLabel()
            Spacer(Modifier.weight(1f))
            // The callback copies the value it receives into comparingState, which the preview
            // reads.
            HoldAction("对比", { comparingState.value = it }, enabled = vm.preview != null)
            // Toggles split view; the border takes the accent color while split is on.
            Surface(
                Modifier.clip(RoundedCornerShape(12.dp)).clickable { splitActive = !splitActive },
                shape = RoundedCornerShape(12.dp),
                color = Palette.surfaceHigh,
                border = BorderStroke(1.dp, if (splitActive) Palette.accent else Palette.cardBorder),
            ) { SplitLabelContent(splitActive) }
        }
        EditorPreviewContent(
            Modifier.weight(1f).fillMaxWidth(),
            vm, maskTools, cropTools, cloneTools,
            comparingState, splitActiveState, splitXState, zoomState, panState, tabState,
        )
        AnimatedVisibility(visible = true) {
            // The callback lets the panel switch tabs itself by writing the same state the tab row
            // uses.
            ToolPanelContent(tabState.value, vm, maskTools, cropTools, cloneTools) { tabState.value = it }
        }
        // Tabs follow the enum's declaration order; the selected index is looked up in that order,
        // and a tap maps the index back to the entry.
        val tools = EditorTool.entries
        // Presets gets its dot from the view model's applied preset or style id, because params do
        // not record it; every other tool asks hasEdits.
        ToolTabRow(
            tools.map { it.label },
            tools.indexOf(tabState.value),
            { tabState.value = tools[it] },
            icons = tools.map { it.iconKind },
            hasEdits = tools.map { if (it == EditorTool.Presets) vm.appliedPreset != null || vm.appliedStyleId != null else vm.params.hasEdits(it) },
        )
    }
    // The dialog's dismiss callback clears showExport.
    if (showExport) ExportOptionsDialog(vm) { showExport = false }
}
