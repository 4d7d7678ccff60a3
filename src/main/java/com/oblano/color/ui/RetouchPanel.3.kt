/*
 * Builds the body-sculpting controls from the current body and leg retouch values held by the view
 * model. Every action and slider writes back through updateParams with a modified copy of the
 * params tree. The switch instead changes a flag on the shared MaskTools object.
 */
package com.oblano.color.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.model.BodyRetouch
import com.oblano.color.model.LegRetouch
import com.oblano.color.vm.EditorViewModel
import kotlin.math.max
import kotlin.math.min

// Body-sculpting section: guide switch, preset and reset actions, then the body and leg sliders.
@Composable
private fun BodySculptSection(model: EditorViewModel, tools: MaskTools) {
    // These values are read during composition. They set the slider positions and the reset
    // button's enabled state. The preset lambda also copies from them.
    val body = model.params.retouch.body
    val legs = model.params.retouch.legs

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("显示身形参考线", color = Palette.textSecondary, fontSize = 12.sp)
        // The switch reads and writes tools.showFaceGuides. Any other code that reads that flag
        // sees the change directly, without going through the view model.
        Switch(checked = tools.showFaceGuides, onCheckedChange = { tools.showFaceGuides = it })
    }

    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Golden-ratio preset: fixed body values, leg stretch raised to at least 0.24.
        TextAction("✦ 一键黄金头肩腰比", accent = true, color = Palette.lilac) {
            // Only retouch.legs and retouch.body are replaced, and every other part of params is
            // kept. Inside body, only the five listed shape fields change, so the anchor fields
            // below keep their current values. For example, a leg amount of 0.6 stays 0.6.
            model.updateParams(
                model.params.copy(
                    retouch = model.params.retouch.copy(
                        legs = legs.copy(amount = max(legs.amount, 0.24f)),
                        body = body.copy(
                            waistSlim = 0.36f,
                            shoulderAngle = 0.4f,
                            neckLength = 0.28f,
                            limbSlim = 0.25f,
                            headScale = 0.28f,
                        ),
                    ),
                ),
                true,
            )
        }
        // The button is enabled only when body is not neutral or the leg amount is above zero.
        // Moving only the leg bounds does not enable it.
        TextAction("重置身材", enabled = !body.isNeutral || legs.amount > 0f) {
            // Both legs and body are replaced with freshly constructed default instances, which
            // also resets the leg bounds and the torso anchors.
            model.updateParams(
                model.params.copy(
                    retouch = model.params.retouch.copy(
                        legs = LegRetouch(),
                        body = BodyRetouch(),
                    ),
                ),
                true,
            )
        }
    }

    Spacer(Modifier.height(6.dp))
    SectionLabel("上半身与头肩比精修")
    // Each slider gets its value, a range, a final numeric value and a lambda. The lambda copies
    // the instance it is given and changes one field, so the other fields are left untouched.
    BodySlider(model, "收腰 / 沙漏腰", body.waistSlim, 0f..1f, 0f) { current, v -> current.copy(waistSlim = v) }
    BodySlider(model, "直角肩 / 压斜方肌", body.shoulderAngle, 0f..1f, 0f) { current, v ->
        current.copy(shoulderAngle = v)
    }
    BodySlider(model, "天鹅颈修长", body.neckLength, 0f..1f, 0f) { current, v -> current.copy(neckLength = v) }
    BodySlider(model, "瘦手臂 / 瘦大腿", body.limbSlim, 0f..1f, 0f) { current, v -> current.copy(limbSlim = v) }
    BodySlider(model, "缩头 / 头肩比", body.headScale, 0f..1f, 0f) { current, v -> current.copy(headScale = v) }

    Spacer(Modifier.height(6.dp))
    SectionLabel("长腿拉伸")
    LegSlider(model, "长腿拉伸量", legs.amount, 0f..1f, 0f) { current, v -> current.copy(amount = v) }
    // Top and bottom bounds keep a minimum gap of 0.051 between them.
    LegSlider(
        model,
        "腿部上界",
        legs.top,
        0f..(legs.bottom - 0.051f).coerceAtLeast(0f),
        min(0.5f, legs.bottom - 0.051f),
    ) { current, v -> current.copy(top = v) }
    // With top 0.3, this range is 0.351..1 and the last value is 0.95. With bottom 0.9, the top
    // slider's range is 0..0.849 and its value is 0.5.
    LegSlider(
        model,
        "腿部下界",
        legs.bottom,
        (legs.top + 0.051f).coerceAtMost(1f)..1f,
        max(0.95f, legs.top + 0.051f),
    ) { current, v -> current.copy(bottom = v) }

    Spacer(Modifier.height(6.dp))
    SectionLabel("躯干锚点对齐")
    // These anchor sliders use narrower ranges and non-zero final values. For example, the central
    // axis uses 0.1..0.9 with 0.5.
    BodySlider(model, "人物中轴线", body.centerX, 0.1f..0.9f, 0.5f) { current, v -> current.copy(centerX = v) }
    BodySlider(model, "肩线高度", body.shoulderY, 0.1f..0.8f, 0.34f) { current, v -> current.copy(shoulderY = v) }
    BodySlider(model, "腰线高度", body.waistY, 0.2f..0.9f, 0.54f) { current, v -> current.copy(waistY = v) }
    BodySlider(model, "肩宽范围", body.bodyWidth, 0.15f..0.95f, 0.44f) { current, v -> current.copy(bodyWidth = v) }
}
