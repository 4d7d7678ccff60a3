/*
 * Lays out the retouch panel as one scrolling column whose selected sub-tab lives in MaskTools
 * rather than local state. Changing that index swaps which section composable is shown, while the
 * reset action rebuilds the retouch parameters through the view model.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblano.color.model.Retouch
import com.oblano.color.vm.EditorViewModel

// The retouch panel's layout: the sub-tab selector, the section shown for the
// chosen tab, and the reset action.
@Composable fun RetouchPanel(vm: EditorViewModel, tools: MaskTools) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The selector reads its index from tools.retouchSubTab and writes each choice back there,
        // so the selection outlives recomposition of this panel.
        SegmentedTabs(listOf("面部精修", "身材塑形", "自由液化"), tools.retouchSubTab, { tools.retouchSubTab = it })

        Spacer(Modifier.height(10.dp))

        // Any index other than 0 or 1, such as 2, falls through to the free liquify section.
        when (tools.retouchSubTab) {
            0 -> FaceRetouchSection(vm, tools)
            1 -> BodySculptSection(vm, tools)
            else -> FreeLiquifySection(vm, tools)
        }

        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.End) {
            // The action is enabled only while the current retouch values are not neutral. It
            // copies params with a default Retouch(), so all other parameters stay unchanged.
            TextAction("重置全部修图", vm.params.retouch.isNeutral().not(), onClick = {
                vm.updateParams(vm.params.copy(retouch = Retouch()), true)
            })
        }
        Spacer(Modifier.height(8.dp))
    }
}
