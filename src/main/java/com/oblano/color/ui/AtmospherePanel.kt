/*
 * Builds the atmosphere editing panel as a labelled column of sliders, one toggle button and a row
 * of frame pills. Every control reads its current value from one snapshot of vm.params. Sliders go
 * through EditSlider, and each passes a copy lambda that replaces only its own field. The relight
 * button changes only tools.draggingRelight and leaves the parameters alone. Frame pills write a
 * new frameStyle straight through vm.updateParams.
 */
package com.oblano.color.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.model.FrameStyle
import com.oblano.color.vm.EditorViewModel

/**
 * Colour grading, vignette, grain, halation, the relight point (dragged on the photo while
 * tools.draggingRelight is on), bokeh and the export frame.
 */
@Composable
fun AtmospherePanel(vm: EditorViewModel, tools: MaskTools) {
    // Each slider, the button state and the pills below read from this single snapshot p, so they
    // all reflect the same parameter state during one composition.
    val p = vm.params
    PanelColumn {
        SectionLabel("分区色彩")
        EditSlider(vm, "阴影色调", p.shadowGrade) { copy(shadowGrade = it) }
        EditSlider(vm, "中间调", p.midtoneGrade) { copy(midtoneGrade = it) }
        EditSlider(vm, "高光色调", p.highlightGrade) { copy(highlightGrade = it) }
        EditSlider(vm, "分区强度", p.gradeStrength, 0f..1f) { copy(gradeStrength = it) }
        SectionLabel("质感")
        EditSlider(vm, "暗角", p.vignette, 0f..1f) { copy(vignette = it) }
        EditSlider(vm, "颗粒", p.grain, 0f..1f) { copy(grain = it) }
        EditSlider(vm, "柔光", p.halation, 0f..1f) { copy(halation = it) }
        SectionLabel("人造光")
        EditSlider(vm, "补光强度", p.relightStrength, 0f..1f) { copy(relightStrength = it) }
        EditSlider(vm, "光源 X", p.relightX, 0f..1f, 0.35f) { copy(relightX = it) }
        EditSlider(vm, "光源 Y", p.relightY, 0f..1f, 0.28f) { copy(relightY = it) }
        EditSlider(vm, "暖度", p.relightWarmth, -1f..1f, 0.4f) { copy(relightWarmth = it) }
        // The button is enabled only while relightStrength is above zero. Each tap flips
        // tools.draggingRelight, which also switches the label between its two texts and turns the
        // emphasis on or off.
        TextAction(if (tools.draggingRelight) "完成拖动光源" else "在照片上拖动光源", p.relightStrength > 0f, emphasized = tools.draggingRelight) {
            tools.draggingRelight = !tools.draggingRelight
        }
        SectionLabel("虚化")
        EditSlider(vm, "虚化强度", p.bokehBlur, 0f..1f) { copy(bokehBlur = it) }
        EditSlider(vm, "清晰半径", p.bokehRadius, 0.15f..0.85f, 0.45f) { copy(bokehRadius = it) }
        SectionLabel("画框（导出时加入）")
        // The row scrolls horizontally, so every frame style stays reachable when the pills are
        // wider than the panel.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One pill per FrameStyle entry, in declaration order. The pill equal to p.frameStyle
            // is selected, and a tap passes p with the new style to vm.updateParams along with
            // true.
            FrameStyle.entries.forEach { style ->
                MorandiChoicePill(style.label, p.frameStyle == style, { vm.updateParams(p.copy(frameStyle = style), true) })
            }
        }
        // This line follows the selected style, so it changes whenever a pill is chosen.
        Text(p.frameStyle.subtitle, color = Palette.textTertiary, fontSize = 11.sp)
    }
}
