package com.oblano.color.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.oblano.color.model.EditParams
import com.oblano.color.model.HslBand
import com.oblano.color.model.HslRanges
import com.oblano.color.vm.EditorViewModel

/** Eight hue bands; the chosen band's hue, saturation and luminance offsets. */
@Composable
fun HslPanel(vm: EditorViewModel) {
    var band by rememberSaveable { mutableIntStateOf(0) }
    val current = vm.params.hsl.getOrElse(band) { HslBand() }
    fun setBand(p: EditParams, change: (HslBand) -> HslBand) =
        p.copy(hsl = p.hsl.mapIndexed { i, b -> if (i == band) change(b) else b })
    PanelColumn {
        SegmentedTabs(HslRanges.LABELS, band, { band = it })
        EditSlider(vm, "色相", current.hue) { v -> setBand(this) { it.copy(hue = v) } }
        EditSlider(vm, "饱和度", current.saturation) { v -> setBand(this) { it.copy(saturation = v) } }
        EditSlider(vm, "明度", current.luminance) { v -> setBand(this) { it.copy(luminance = v) } }
        TextAction("重置色彩", !vm.params.isHslNeutral) { vm.updateParams(vm.params.copy(hsl = HslRanges.identity()), true) }
    }
}
