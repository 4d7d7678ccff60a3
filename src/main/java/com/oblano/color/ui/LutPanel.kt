/*
 * Renders the LUT management panel for the editor, reading all persistent state from
 * EditorViewModel and sending every action back to it. A system document picker feeds chosen files
 * to importLut, and the list is refreshed once when the panel appears. Two local nullable profile
 * states each drive a confirmation dialog, one for deletion and one for batch apply-and-export.
 * The body shows an intensity slider when a LUT is active, a batch progress view or start button,
 * and the local library as clickable rows.
 */
package com.oblano.color.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.model.LutProfile
import com.oblano.color.vm.EditorViewModel
import kotlin.math.roundToInt

@Composable
fun LutPanel(vm: EditorViewModel) {
    // OpenDocument hands back null when the user backs out of the picker, so only a real URI
    // reaches importLut.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) vm.importLut(uri)
    }
    // A non-null value means the delete dialog is showing for that profile; confirm, cancel and
    // outside dismissal all reset it to null.
    var deleting by remember { mutableStateOf<LutProfile?>(null) }
    // Same pattern for the batch dialog; it can be set from the main batch button or from a row's
    // batch action.
    var batchConfirm by remember { mutableStateOf<LutProfile?>(null) }

    // Keyed on Unit, so the refresh runs once when the panel enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshLuts() }

    deleting?.let { profile ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = { vm.deleteLut(profile); deleting = null }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text("取消") }
            },
            title = { Text("删除 LUT？") },
            text = { Text("将删除「${profile.title}」的本地文件；已引用它的草稿会明确提示缺失。") },
        )
    }
    // Confirm clears the dialog state first and then starts the batch, so the dialog closes in the
    // same click.
    batchConfirm?.let { profile ->
        AlertDialog(
            onDismissRequest = { batchConfirm = null },
            confirmButton = {
                TextButton(onClick = { batchConfirm = null; vm.batchApplyLutAndExport(profile) }) { Text("开始") }
            },
            dismissButton = {
                TextButton(onClick = { batchConfirm = null }) { Text("取消") }
            },
            title = { Text("批量套用 LUT？") },
            text = { Text("将把「${profile.title}」套用到全部草稿并逐张导出到相册。只传播 LUT 与原有调色，不会复制脸坐标、拉腿框或蒙版；单张失败不影响其他草稿。") },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 4.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("3D LUT", color = Palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("严格校验 .cube：2～33 尺寸、有限数值、0～1 输出、2 MiB 上限", color = Palette.textTertiary, fontSize = 10.sp, lineHeight = 15.sp)
            }
            // The import button is disabled and relabelled while lutBusy is true, which blocks a
            // second import from starting mid-operation.
            TextAction(if (vm.lutBusy) "处理中…" else "导入 .cube", !vm.lutBusy, emphasized = true) {
                // The wildcard entry lets any document be picked whatever MIME type the provider
                // reports.
                picker.launch(arrayOf("application/octet-stream", "text/plain", "*/*"))
            }
        }

        // Intensity and removal controls appear only while the current params carry a LUT
        // reference.
        vm.params.lut?.let { active ->
            Spacer(Modifier.height(8.dp))
            // The slider works in percent while the model stores a 0–1 fraction. For example,
            // intensity 0.75 shows 75 and "75%", and dragging to 40 sends 0.4. Reset sets 1 and
            // commits in one step.
            ParamSlider(
                label = "LUT 强度",
                value = active.intensity * 100f,
                range = 0f..100f,
                defaultValue = 100f,
                valueText = "${(active.intensity * 100).roundToInt()}%",
                step = 1f,
                scale = 1f,
                unit = "%",
                onValueChange = { vm.updateLutIntensity(it / 100f) },
                onValueChangeFinished = vm::commitGesture,
                onReset = { vm.updateLutIntensity(1f); vm.commitGesture() },
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A reference with no loaded activeLutData is shown as missing in the danger
                // colour instead of the LUT title.
                Text(
                    if (vm.activeLutData == null) "LUT 文件缺失；导出会停止并提示重新导入" else "当前：${active.title}",
                    color = if (vm.activeLutData == null) Palette.danger else Palette.textSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f),
                )
                TextAction("移除") { vm.removeLut() }
            }
        }

        Spacer(Modifier.height(10.dp))
        // During a batch the slider is reused as a read-only progress bar with no-op callbacks.
        // For example, progress 0.426 shows as "43%".
        if (vm.lutBatchBusy) {
            ParamSlider(
                label = "批量进度",
                value = vm.lutBatchProgress * 100f,
                range = 0f..100f,
                defaultValue = 0f,
                valueText = "${(vm.lutBatchProgress * 100).roundToInt()}%",
                step = 1f,
                scale = 1f,
                unit = "%",
                onValueChange = {},
                onValueChangeFinished = {},
                onReset = {},
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(vm.lutBatchStage, color = Palette.textSecondary, fontSize = 11.sp, modifier = Modifier.weight(1f))
                TextAction("取消", emphasized = true) { vm.cancelLutBatch() }
            }
        } else {
            // The button is enabled only when the library is non-empty and vm.busy is false.
            TextAction(
                "全部草稿套用并导出",
                vm.lutProfiles.isNotEmpty() && !vm.busy,
                emphasized = true,
            ) {
                // The batch dialog is preselected with the library entry whose id matches the
                // active LUT, falling back to the first profile in the list.
                batchConfirm = vm.lutProfiles.find { it.id == vm.params.lut?.id } ?: vm.lutProfiles.firstOrNull()
            }
        }

        Spacer(Modifier.height(10.dp))
        SectionLabel("本地 LUT 库")
        if (vm.lutProfiles.isEmpty()) {
            Text("尚未导入 LUT。导入后只保存颜色查找表，不保存照片。", color = Palette.textSecondary, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(vertical = 8.dp))
        } else {
            // Each row is marked selected by comparing its id with the active LUT's id.
            vm.lutProfiles.forEach { profile ->
                LutRow(
                    profile = profile,
                    selected = profile.id == vm.params.lut?.id,
                    onApply = { vm.applyLut(profile) },
                    onDelete = { deleting = profile },
                    onBatch = { batchConfirm = profile },
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "预览、直方图和导出一致使用三线性 LUT 采样。LUT 引用随草稿与预设保存；跨设备恢复预设时需重新导入相同 LUT。",
            color = Palette.textTertiary,
            fontSize = 10.sp,
            lineHeight = 15.sp,
        )
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Draws one library entry. Tapping anywhere on the row calls the same onApply as the apply button,
 * and selection changes the fill, border and title colour.
 */
@Composable
private fun LutRow(
    profile: LutProfile,
    selected: Boolean,
    onApply: () -> Unit,
    onDelete: () -> Unit,
    onBatch: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before background so the fill is rounded. Clickable comes before the inner
    // padding so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(shape)
            .background(if (selected) Palette.accent.copy(alpha = 0.14f) else Palette.surfaceHigh)
            .border(1.dp, if (selected) Palette.accent.copy(alpha = 0.55f) else Palette.divider, shape)
            .clickable(onClick = onApply)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(profile.title, color = if (selected) Palette.accent else Palette.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The data size counts only the float values, at four bytes each.
            val bytes = profile.values.size * Float.SIZE_BYTES
            // Integer division truncates the size. For example, 200 floats give 800 bytes, shown
            // as "800 B", while 1000 floats give 4000 bytes, shown as "3 KB".
            val size = if (bytes < 1024) "${bytes} B" else "${bytes / 1024} KB"
            // The grid edge length is shown cubed, for example 33³.
            Text("${profile.size}³ · $size 数据", color = Palette.textTertiary, fontSize = 10.sp)
        }
        TextAction("应用", true, onClick = onApply)
        TextAction("批量", true, onClick = onBatch)
        TextAction("删除", true, onClick = onDelete)
    }
}
