/*
 * Lays out the editor's image preview and the overlays drawn on top of it. The caller owns the
 * shared MutableState holders, and this function reads them through property delegates.
 * PreviewArea gets their current values and callbacks that write the new split position, zoom and
 * pan back into those holders. A comparison badge, a zoom badge, a message banner and a busy scrim
 * are then stacked in one Box in that order, so each later child draws above the earlier ones.
 */
package com.oblano.color.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.oblano.color.vm.EditorViewModel

@Composable
internal fun EditorPreviewContent(
    previewModifier: Modifier,
    vm: EditorViewModel,
    maskTools: MaskTools,
    cropTools: CropTools,
    cloneTools: CloneTools,
    comparingState: MutableState<Boolean>,
    splitActiveState: MutableState<Boolean>,
    splitXState: MutableState<Float>,
    zoomState: MutableState<Float>,
    panState: MutableState<Offset>,
    tabState: MutableState<EditorTool>,
) {
    // Comparing, split activity and the tool tab are only read here, while splitX, zoom and pan
    // are var delegates so that assignments in the lambdas below write straight through to the
    // caller's state.
    val comparing by comparingState
    val splitActive by splitActiveState
    var splitX by splitXState
    var zoom by zoomState
    var pan by panState
    val tab by tabState
    Box(previewModifier) {
        // The tool flags come from the current tab, with Atmosphere checked by equality. Zoom and
        // pan arrive in one callback and are assigned together, so a gesture updates both before
        // the next recomposition.
        PreviewArea(vm, comparing, splitActive, splitX, { splitX = it }, zoom, pan, tab.maskActive, tab.retouchActive, tab.cropActive, tab.cloneActive, tab == EditorTool.Atmosphere, maskTools, cropTools, cloneTools, { z, p -> zoom = z; pan = p })
        if (comparing)
            // This badge shows only while comparing is true and sits at the top centre, above the
            // preview.
            Surface(Modifier.align(Alignment.TopCenter).padding(top = 12.dp), shape = RoundedCornerShape(14.dp), color = Palette.scrim.copy(alpha = .72f), border = BorderStroke(1.dp, Color.White.copy(alpha = .2f))) {
                Text("原图", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
            }
        // Tapping the zoom badge resets zoom and pan
        if (zoom > 1.01f)
            Surface(Modifier.align(Alignment.TopEnd).padding(10.dp).clickable { zoom = 1f; pan = Offset.Zero }, shape = RoundedCornerShape(8.dp), color = Palette.background.copy(alpha = .72f)) {
                Row(Modifier.padding(horizontal = 8.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    // toInt truncates, so a zoom of 2.456 displays as 245%.
                    Text("${(zoom * 100).toInt()}%", style = MaterialTheme.typography.labelSmall, color = Palette.textPrimary)
                    Icon(Icons.Default.Close, null, tint = Palette.textSecondary, modifier = Modifier.size(13.dp))
                }
            }
        // The banner appears only while vm.message is non-null and shows that text at the bottom
        // centre.
        vm.message?.let { Surface(Modifier.align(Alignment.BottomCenter).padding(12.dp), shape = RoundedCornerShape(10.dp), color = Palette.surfaceHigh) { Text(it, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), style = MaterialTheme.typography.bodySmall) } }
        // As the last child, the busy scrim fills the Box and draws over the preview and all
        // badges, with a centred spinner.
        if (vm.busy) Box(Modifier.fillMaxSize().background(Palette.backgroundDeep.copy(alpha = .5f)), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Palette.accent, strokeWidth = 2.dp) }
    }
}
