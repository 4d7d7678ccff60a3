package com.oblano.color.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.model.Preset
import com.oblano.color.model.StyleProfile
import com.oblano.color.vm.EditorViewModel
import kotlin.math.roundToInt

/** Presets tab: the user's styles, AI colour grading, then the preset library. */
@Composable
fun PresetsPanel(vm: EditorViewModel) {
    LaunchedEffect(vm) { vm.refreshStyles(); vm.refreshPresets() }
    var aiIntent by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 4.dp)) {
        val styles = vm.styleProfiles
        Text("我的风格", color = Palette.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 14.dp))
        if (styles.isEmpty()) {
            Text("还没有风格；在首页用参考照片创建。", color = Palette.textTertiary, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
        } else {
            LazyRow(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(
                    styles.size,
                    key = PresetsPanelKeyMapper({ it.id }, styles),
                    contentType = PresetsPanelContentTypeMapper(PresetsPanelNullContentType, styles),
                ) { index -> PresetsPanelItem(index, styles, vm) }
            }
        }
        vm.appliedStyle?.let { style ->
            Column(Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) {
                Text("已应用风格：${style.name}", color = Palette.accent, fontSize = 12.sp)
                ParamSlider(
                    "风格强度", vm.styleStrength * 100f, range = 0f..100f, defaultValue = 80f,
                    valueText = "${(vm.styleStrength * 100).roundToInt()}%", scale = 1f, unit = "%",
                    onValueChange = { vm.updateStyleStrength(it / 100f) },
                    onValueChangeFinished = vm::commitGesture,
                    onReset = { vm.updateStyleStrength(0.8f); vm.commitGesture() },
                )
                val fixes = vm.appliedStyleFixes
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextAction("去偏暖", emphasized = fixes.warmth > 0f) { vm.toggleStyleFix("warmth") }
                    TextAction("去灰", emphasized = fixes.gray > 0f) { vm.toggleStyleFix("gray") }
                    TextAction("护肤色", emphasized = fixes.skin > 0f) { vm.toggleStyleFix("skin") }
                    TextAction("复原", !fixes.isNeutral) { vm.resetStyleFixes() }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextAction("清除风格", onClick = vm::clearStyle)
                    if (vm.styleBatchBusy) {
                        Text("${vm.styleBatchStage} ${(vm.styleBatchProgress * 100).roundToInt()}%", color = Palette.textSecondary, fontSize = 11.sp)
                        TextAction("取消批量", emphasized = true) { vm.cancelStyleBatch() }
                    } else {
                        TextAction("全部草稿套用并导出", !vm.busy) { vm.batchApplyStyleAndExport(style, vm.styleStrength) }
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Column(Modifier.padding(horizontal = 14.dp)) {
            Text("AI 调色", color = Palette.textSecondary, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(aiIntent, { aiIntent = it.take(200) }, Modifier.weight(1f), singleLine = true, label = { Text("想要的氛围，可留空") })
                TextAction(if (vm.aiGradingBusy) "调色中…" else "✦ 生成", !vm.aiGradingBusy && vm.preview != null, emphasized = true, color = Palette.lilac) { vm.applyAiColorGrading(aiIntent) }
            }
            vm.aiGradingSummary?.let { Text(it, color = Palette.textTertiary, fontSize = 11.sp, lineHeight = 16.sp) }
        }
        Spacer(Modifier.height(6.dp))
        PresetLibraryPanel(vm)
    }
}

/** A preset's name as a selectable pill. */
@Composable
fun PresetChip(name: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) Palette.accent.copy(alpha = 0.16f) else Palette.surfaceHigh,
        border = BorderStroke(1.dp, if (selected) Palette.accent else Palette.cardBorder),
    ) {
        Text(
            name, maxLines = 1, fontSize = 12.sp,
            color = if (selected) Palette.accent else Palette.textPrimary,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        )
    }
}

/** A style: its swatch colour and name. */
@Composable
fun StyleChip(profile: StyleProfile, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(Color(profile.swatch))) {
            if (selected) Surface(Modifier.size(44.dp), shape = CircleShape, color = Color.Transparent, border = BorderStroke(2.dp, Palette.accent)) {}
        }
        Text(profile.name, maxLines = 1, fontSize = 11.sp, color = if (selected) Palette.accent else Palette.textSecondary)
    }
}

/** A preset as a card: name and description; tapping applies it. */
@Composable
fun PresetCard(preset: Preset, applied: Boolean, onApply: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onApply),
        shape = RoundedCornerShape(12.dp),
        color = if (applied) Palette.accent.copy(alpha = 0.16f) else Palette.surfaceHigh,
        border = BorderStroke(1.dp, if (applied) Palette.accent else Palette.cardBorder),
    ) {
        Column(Modifier.padding(10.dp)) {
            Text(preset.name, maxLines = 1, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = if (applied) Palette.accent else Palette.textPrimary)
            Text(preset.description, maxLines = 2, fontSize = 10.sp, lineHeight = 14.sp, color = Palette.textTertiary)
        }
    }
}
