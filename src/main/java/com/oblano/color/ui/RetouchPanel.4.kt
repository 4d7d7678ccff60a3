/*
 * Builds the retouch panel's sliders and liquify controls, each writing edits back through
 * EditorViewModel. The free-liquify section scales its brush radius between a stored fraction and
 * a percent slider, and trims or clears the retouch stroke list. BeautySlider and RegionSlider
 * wrap ParamSlider so that dragging edits the selected face live. Releasing the slider calls
 * commitGesture, and resetting records history.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.model.BeautySettings
import com.oblano.color.model.FaceRegion
import com.oblano.color.vm.EditorViewModel
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

@Composable
private fun FreeLiquifySection(model: EditorViewModel, tools: MaskTools) {
    // The stroke list is never changed in place: undo and clear build new params with copy and
    // pass history = true, so each button press is its own history step.
    val strokes = model.params.retouch.liquifyStrokes
    Text(
        "直接在照片上单指按住并向目标方向推拉（如推发际线、收小腹、微调脸颊或裙摆弧度），实时 60fps 液化形变。",
        color = Palette.textSecondary, fontSize = 12.sp, lineHeight = 18.sp
    )
    Spacer(Modifier.height(8.dp))
    // The radius is stored as a fraction; the slider works in percent.
    ParamSlider("推笔大小", tools.liquifyRadius * 100f, onChange = { tools.liquifyRadius = it / 100f }, range = 3f..30f, default = 9f, valueText = "${(tools.liquifyRadius * 100).roundToInt()}%", step = 1f, unit = "%", onFinish = {}, onReset = { tools.liquifyRadius = 0.09f })
    Spacer(Modifier.height(6.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("已推 ${strokes.size} / 16 笔", color = Palette.textTertiary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // dropLast(1) removes only the newest stroke; the button is disabled on an empty list.
        TextAction("撤销上一笔", enabled = strokes.isNotEmpty(), onClick = {
            model.updateParams(model.params.copy(retouch = model.params.retouch.copy(liquifyStrokes = strokes.dropLast(1))), history = true)
        })
        TextAction("清空推笔", enabled = strokes.isNotEmpty(), onClick = {
            model.updateParams(model.params.copy(retouch = model.params.retouch.copy(liquifyStrokes = emptyList())), history = true)
        })
    }
}

@Composable
private fun BeautySlider(model: EditorViewModel, label: String, value: Float, range: ClosedFloatingPointRange<Float> = 0f..1f, set: (BeautySettings, Float) -> BeautySettings) {
    // Live drags call updateSelectedFace without history and end with commitGesture. Reset writes
    // 0f with history = true even when the range does not include 0.
    ParamSlider(label, value, range = range, onChange = { v ->
        model.updateSelectedFace { it.copy(settings = set(it.settings, v)) }
    }, onFinish = { model.commitGesture() }, onReset = {
        model.updateSelectedFace(history = true) { it.copy(settings = set(it.settings, 0f)) }
    })
}

/** 局部五官 sliders. */
@Composable
private fun RegionSlider(
    model: EditorViewModel,
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    default: Float,
    set: (FaceRegion, Float) -> FaceRegion
) {
    // Unlike BeautySlider, reset here uses the caller's default value instead of 0f.
    ParamSlider(label, value, range = range, default = default, onChange = { v -> regionValueChanged(model, set, v) }, onFinish = { model.commitGesture() }, onReset = { regionResetAction(model, set, default) })
}
