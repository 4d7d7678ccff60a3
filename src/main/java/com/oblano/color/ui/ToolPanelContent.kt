/*
 * Draws the tool panel under the canvas: a thin divider, then a fixed-height area that cross-fades
 * to the panel for the selected tab. The view model is passed to every panel, and the mask, crop
 * and clone helpers go only to the panels that take them. The Geometry panel also gets a callback
 * that switches the tab to Tone.
 */
package com.oblano.color.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblano.color.vm.EditorViewModel

@Composable
internal fun AnimatedVisibilityScope.ToolPanelContent(
    tab: EditorTool,
    vm: EditorViewModel,
    maskTools: MaskTools,
    cropTools: CropTools,
    cloneTools: CloneTools,
    onTabChange: (EditorTool) -> Unit,
) {
    Column {
        // thin separator between canvas and tool panel
        Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.divider.copy(alpha = 0.6f)))
        // fixed-height content area so switching tabs does not change the panel height
        Box(Modifier.fillMaxWidth().weight(1f, fill = false).height(332.dp)) {
            AnimatedContent(
                tab,
                transitionSpec = { fadeIn(tween(110)) togetherWith fadeOut(tween(80)) },
                label = "EditorToolContent",
            ) { activeTab ->
                when (activeTab) {
                    EditorTool.Presets -> PresetsPanel(vm)
                    EditorTool.Tone    -> TonePanel(vm)
                    EditorTool.Detail  -> DetailPanel(vm)
                    EditorTool.Atmosphere -> AtmospherePanel(vm, maskTools)
                    // Curves is wired in place: this Box adds vertical scrolling and padding
                    // around the curve editor.
                    EditorTool.Curves  -> Box(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 4.dp)) {
                        // Edited curves are written back by copying the current params with the
                        // new curves, and the commit flag goes to updateParams unchanged.
                        CurvePanel(vm.params.curves, { c, commit -> vm.updateParams(vm.params.copy(curves = c), commit) }, histogram = vm.histogram)
                    }
                    EditorTool.Hsl     -> HslPanel(vm)
                    EditorTool.Masks   -> MaskPanel(vm, maskTools)
                    EditorTool.Retouch -> RetouchPanel(vm, maskTools)
                    EditorTool.Lut     -> LutPanel(vm)
                    // The trailing lambda switches the selected tab to Tone whenever GeometryPanel
                    // calls it.
                    EditorTool.Geometry -> GeometryPanel(vm, cropTools) { onTabChange(EditorTool.Tone) }
                    EditorTool.Clone    -> ClonePanel(vm, cloneTools)
                }
            }
        }
    }
}
