/*
 * Shows a modal dialog while an export runs, driven by the view model's export stage and
 * cancelling flag. Dismissing the dialog and pressing its button both call cancelExport. Once
 * cancelling is set, the title, button and hint text switch to the cancelling wording and the
 * button is disabled.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.oblano.color.vm.EditorViewModel

@Composable
fun ExportProgressDialog(vm: EditorViewModel) {
    // Dismissing also requests cancellation, so closing the dialog never leaves an export running
    // unseen.
    AlertDialog(
        onDismissRequest = vm::cancelExport,
        confirmButton = {
            TextButton(onClick = vm::cancelExport, enabled = !vm.exportCancelling) {
                // The button is disabled while cancelling, so this label explains why it cannot be
                // pressed again.
                Text(if (vm.exportCancelling) "等待当前步骤结束" else "取消导出")
            }
        },
        title = {
            Text(if (vm.exportCancelling) "正在取消导出" else "导出成片")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // No progress value is passed, so the indicator spins indefinitely rather than
                // showing a percentage.
                CircularProgressIndicator(color = Palette.accent, strokeWidth = 2.dp)
                // A null stage gives an empty label rather than failing.
                Text(
                    text = vm.exportStage?.label.orEmpty(),
                    color = Palette.textPrimary,
                    fontSize = 15.sp
                )
                Text(
                    text = if (vm.exportCancelling) {
                        "当前步骤结束后停止，并清理未完成文件。草稿会保留。"
                    } else {
                        "原图读取、渲染和写入可能需要片刻，完成后保存到系统相册。"
                    },
                    color = Palette.textSecondary,
                    fontSize = 13.sp
                )
            }
        }
    )
}
