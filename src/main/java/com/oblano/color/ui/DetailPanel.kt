/*
 * Shows the detail section's three sliders, each editing one field of the view model's params in
 * the 0 to 1 range by copying the params.
 */
package com.oblano.color.ui

import androidx.compose.runtime.Composable
import com.oblano.color.vm.EditorViewModel

@Composable
fun DetailPanel(vm: EditorViewModel) {
    val p = vm.params
    PanelColumn {
        SectionLabel("细节")
        EditSlider(vm, "锐化", p.sharpen, 0f..1f) { copy(sharpen = it) }
        EditSlider(vm, "降噪", p.denoise, 0f..1f) { copy(denoise = it) }
        EditSlider(vm, "纹理", p.texture, 0f..1f) { copy(texture = it) }
    }
}
