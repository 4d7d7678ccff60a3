/*
 * Two Compose dialogs bracket a JPEG export. The first collects quality, a long-edge cap and a
 * file-name suffix for the open photo, then hands them to the editor view model. The second
 * reports a finished export and lets the user view or share it. The options dialog reads the
 * source photo's dimensions in the background to preview the output size, and keeps export
 * disabled while that read is pending or has failed. Its settings survive configuration changes
 * through saveable state, while the size read starts over.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import android.content.ClipData
import android.content.Context
import android.content.Intent
import com.oblano.color.data.ImageStore
import java.io.File
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.engine.ExportPipeline
import com.oblano.color.model.ExportOptions
import com.oblano.color.vm.EditorViewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Every recomposition rebuilds the options object from the three user settings, so the size
 * preview, the suffix check and the export call all see the same values.
 */
@Composable
fun ExportOptionsDialog(vm: EditorViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Quality is held as a float for the slider and rounded only when options are built, so 94.6
    // becomes 95. It and the next two settings are saveable, unlike the size state that follows,
    // which starts again as loading after recreation.
    var quality by rememberSaveable { mutableFloatStateOf(95f) }
    // Zero selects the original-size pill; 4096 and 2048 are the other presets offered below.
    var longEdge by rememberSaveable { mutableIntStateOf(0) }
    var nameSuffix by rememberSaveable { mutableStateOf("") }
    // Null until a read succeeds, and also after a successful read when no photo is open.
    var imageSize by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var loadingSize by remember { mutableStateOf(true) }
    var sizeLoadError by remember { mutableStateOf<String?>(null) }
    // Bumped by the retry button; as a LaunchedEffect key, each increment cancels any running read
    // and starts a new one.
    var sizeRetryToken by remember { mutableIntStateOf(0) }
    val options = ExportOptions(quality.roundToInt(), longEdge, nameSuffix)
    // The suffix counts as accepted when validation returns without throwing; this one flag drives
    // both the field's error styling and the export button.
    val nameAccepted = runCatching { options.validated() }.isSuccess
    // Reads the source dimensions again whenever the image changes or a retry is requested.
    LaunchedEffect(vm.imagePath, sizeRetryToken) {
        // Reset before each read so a retry clears the previous error and shows the loading line
        // again.
        loadingSize = true
        sizeLoadError = null
        // Dimensions are read on the IO dispatcher. The finally block ends the loading state on
        // both success and failure; a read cancelled by a newer one leaves the state to that one.
        try { imageSize = withContext(Dispatchers.IO) { readImageDimensions(context, vm) } }
        catch (e: Exception) { if (isActive) sizeLoadError = "原图尺寸读取失败，请重试或重新导入照片" }
        finally { if (isActive) loadingSize = false }
    }
    // Confirming dismisses the dialog first and then calls export with the rounded quality, the
    // cap and the suffix. The button stays disabled while the suffix is rejected, the view model
    // is busy, or the size read is pending or failed. With no photo open the read yields null
    // without error, so export can be enabled while no size is shown.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                "导出成片",
                color = Palette.textPrimary,
                fontFamily = BrandedFontFamily,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    "JPEG · 相册 Pictures/OblaNo",
                    color = Palette.textSecondary
                )

                // The estimate uses a copy with the suffix blanked, so whatever is typed into the
                // name field cannot influence the predicted dimensions; the current geometry
                // parameters are passed along with the source size.
                imageSize?.let { source ->
                    val predicted = options.copy(nameSuffix = "").estimatedSize(
                        source.first, source.second, vm.params.geometry)
                    Text("原图 ${source.first} × ${source.second}", color = Palette.textSecondary, fontSize = 12.sp)
                    Text("预计输出 ${predicted.first} × ${predicted.second}", color = Palette.textPrimary, fontSize = 15.sp)
                    Text(
                        "受设备纹理与 24MP 预算限制，最终尺寸以完成页为准。",
                        color = Palette.textSecondary, fontSize = 11.sp)
                }
                // The loading, size and error lines are independent. During a retry the previous
                // size can stay visible above the loading line, because imageSize is only replaced
                // when a read succeeds.
                if (loadingSize) {
                    Text("正在读取原图尺寸…", color = Palette.textSecondary, fontSize = 12.sp)
                }
                // The error text itself is the retry button; tapping it increments the token and
                // restarts the effect.
                sizeLoadError?.let { message ->
                    TextButton(onClick = { sizeRetryToken++ }) {
                        Text(message, color = Palette.danger, fontFamily = BrandedFontFamily, fontSize = 12.sp)
                    }
                }

                // 长边预设：原尺寸 / 4096 / 2048，不放大。
                Text("尺寸", color = Palette.textPrimary)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each pill is selected by exact match with the stored edge, so only these
                    // three values can show as selected.
                    listOf(0 to "原尺寸", 4096 to "4096", 2048 to "2048")
                        .forEach { (edge, label) ->
                            MorandiChoicePill(
                                label = label,
                                selected = longEdge == edge,
                                onClick = { longEdge = edge },
                                modifier = Modifier.weight(1f),
                            )
                        }
                }
                Text("长边上限，不放大小图。", color = Palette.textSecondary, fontSize = 11.sp)

                // 质量（连续滑杆 60-100 + 预设）
                ParamSlider(
                    "质量",
                    quality,
                    range = 60f..100f,
                    defaultValue = 95f,
                    valueText = "${quality.roundToInt()}%",
                    step = 1f,
                    scale = 1f,
                    unit = "%",
                    onValueChange = { quality = it },
                    onValueChangeFinished = { },
                    onReset = { quality = 95f },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Preset highlighting compares rounded quality, so a slider value of 79.6
                    // already marks the light preset.
                    TextAction("轻巧", emphasized = quality.roundToInt() == 80) { quality = 80f }
                    TextAction("推荐", emphasized = quality.roundToInt() == 95) { quality = 95f }
                    TextAction("最高", emphasized = quality.roundToInt() == 100) { quality = 100f }
                }
                // Input is truncated to 32 characters before it is stored, so a 40-character paste
                // keeps only its first 32. Character rules are left to validation, whose result
                // picks the supporting text.
                OutlinedTextField(
                    value = nameSuffix,
                    onValueChange = { nameSuffix = it.take(32) },
                    label = { Text("文件名后缀，可选") },
                    supportingText = {
                        Text(
                            if (nameAccepted) "仅用于 OblaNo 识别；定时备份和单张下载都会使用同一版式。" else "只能使用字母、数字、中文、下划线或连字符",
                            color = if (nameAccepted) Palette.textSecondary else Palette.danger
                        )
                    },
                    isError = !nameAccepted,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "质量越高通常越大，无法精确预估文件大小。JPEG 100% 仍是有损编码；透明输入合成白底，默认不保留 GPS。",
                    color = Palette.textSecondary, fontSize = 11.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    vm.export(options.quality, options.longEdge, options.nameSuffix)
                },
                enabled = nameAccepted && !vm.busy && !loadingSize && sizeLoadError == null,
            ) {
                Text("导出", color = Palette.accent)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消", color = Palette.textSecondary)
            }
        },
    )
}

/**
 * Shows the dimensions, file name and downscale flag of a finished export, and offers view and
 * share actions for its URI. A failure to launch either action is caught and shown as an inline
 * message rather than closing the dialog.
 */
@Composable
fun ExportResultDialog(result: ExportPipeline.Result, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Set by a failed launch and never cleared here, so the message stays even after a later
    // successful attempt.
    var error by remember { mutableStateOf<String?>(null) }

    // Both branches grant read permission on the content URI to the receiving app. For sharing,
    // the URI is also placed in ClipData, because the grant flag covers the intent's data and
    // clip, not EXTRA_STREAM alone. The send intent is wrapped in a chooser, while viewing
    // launches directly. Any exception from startActivity, such as no app handling the intent, is
    // reported through error.
    fun open(share: Boolean) {
        try {
            val intent = if (share) {
                Intent(Intent.ACTION_SEND).apply {
                    type = "image/jpeg"
                    putExtra(Intent.EXTRA_STREAM, result.uri)
                    clipData = ClipData.newUri(
                        context.contentResolver, "OblaNo 成片", result.uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } else {
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(result.uri, "image/jpeg")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(
                if (share) Intent.createChooser(intent, "分享成片") else intent)
        } catch (e: Exception) {
            error = if (share) "没有可用的分享应用，成片已保存在相册"
            else "无法打开相册，请从系统相册查看成片"
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                "已保存到相册",
                color = Palette.accent,
                fontFamily = BrandedFontFamily,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("${result.width} × ${result.height} · JPEG", color = Palette.textPrimary)
                Text("Pictures/OblaNo", color = Palette.textSecondary)
                // A blank name hides the line rather than showing an empty row.
                if (result.fileName.isNotBlank()) {
                    Text(result.fileName, color = Palette.textSecondary, fontSize = 12.sp)
                }
                // The flag comes from the pipeline result; the note tells the user only the output
                // was reduced.
                if (result.downscaled) {
                    Text("成片已按选择的长边或设备预算缩小，原图不变。",
                        color = Palette.textSecondary, fontSize = 12.sp)
                }
                error?.let { Text(it, color = Palette.danger, fontSize = 12.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { open(false) }) {
                        Text("查看", color = Palette.accent)
                    }
                    TextButton(onClick = { open(true) }) {
                        Text("分享", color = Palette.accent)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("完成", color = Palette.accent)
            }
        },
    )
}

/** Source size of the open photo, read from its header; null when no photo is open. */
private fun readImageDimensions(context: Context, vm: EditorViewModel): Pair<Int, Int>? =
    vm.imagePath?.let { ImageStore(context.applicationContext).dimensions(File(it)) }
