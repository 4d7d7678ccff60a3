/*
 * Renders the view model's draft storage figures and lets the user wipe all drafts after
 * confirming in a dialog. The screen reads storageUsage, storageLoading, message and the busy
 * flags from the view model, and calls refreshStorageUsage or clearAllDrafts in response. The
 * dialog's open flag is local and saveable, so it survives configuration changes. storageSize
 * turns each byte count into the text shown.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.oblano.color.vm.EditorViewModel

import java.util.Locale

/** 存储管理：统计草稿占用体积，并可一键清空（原图副本+参数记录）。 */
@Composable
fun StorageScreen(vm: EditorViewModel, onBack: () -> Unit) {
    // Set only by the clear button and reset by every dialog action. rememberSaveable keeps the
    // dialog open across recreation.
    var confirming by rememberSaveable { mutableStateOf(false) }
    // 任一后台任务进行中时禁止刷新与清空
    val blocked = vm.busy || vm.draftsBusy || vm.storageBusy || vm.correctionBusy
    // When this is null, the headline shows the unavailable text and the per-category lines are
    // skipped.
    val usage = vm.storageUsage
    MorandiBackground {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(10.dp))
            MorandiPageHeader("存储管理", "草稿原图与编辑参数都保存在本机", onBack) {
                // Refresh is disabled while a count is already running, as well as whenever
                // another task blocks the screen.
                MorandiIconButton(
                    iconName = "⟳",
                    onClick = vm::refreshStorageUsage,
                    enabled = !blocked && !vm.storageLoading,
                )
            }
            Spacer(Modifier.height(2.dp))

            MorandiCard(Modifier.fillMaxWidth()) {
                Text(
                    text = when {
                        // Loading takes precedence in the headline. The breakdown below still
                        // shows the previous usage, if any, during a recount.
                        vm.storageLoading -> "正在统计…"
                        else -> usage?.let { storageSize(it.totalBytes) } ?: "占用暂不可用"
                    },
                    color = Palette.accent, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                usage?.let {
                    Text(
                        "${it.originalCount} 份原图副本 · ${storageSize(it.originalBytes)}",
                        color = Palette.textPrimary, fontSize = 14.sp,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "${it.recordCount} 份草稿记录 · ${storageSize(it.recordBytes)}",
                        color = Palette.textSecondary, fontSize = 13.sp,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "仅统计应用内已知草稿文件，包括遗留记录和未关联的导入副本。",
                    color = Palette.textTertiary, fontSize = 12.sp, lineHeight = 18.sp,
                )
            }

            // The button only opens the dialog. Because storageBusy is part of blocked, the button
            // is disabled while its "clearing" label is shown.
            MorandiSecondaryButton(
                text = if (vm.storageBusy) "正在清空…" else "清空全部草稿",
                onClick = { confirming = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !blocked,
                destructive = true,
            )
            Text(
                text = "清空会删除所有草稿、应用内原图副本和撤销记录。" +
                    "个人预设、收藏、个人风格、系统相册原图与已导出成片均保留。此操作无法撤销。",
                color = Palette.textSecondary, fontSize = 13.sp, lineHeight = 21.sp,
            )
            // Shows whatever message the view model last set, whichever action produced it.
            vm.message?.let {
                Text(it, color = Palette.accent, fontSize = 13.sp, lineHeight = 21.sp)
            }
        }
    }
    if (confirming) {
        // Confirm closes the dialog before starting the clear. It also checks blocked again,
        // because a task may start after the dialog opens. Dismiss and an outside tap only close
        // the dialog.
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(onClick = { confirming = false; vm.clearAllDrafts() }, enabled = !blocked) {
                    TextCommand("清空", Palette.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { TextCommand("取消", Palette.textSecondary) }
            },
            title = { AdaptiveText("清空全部草稿？") },
            text = { AdaptiveText("此操作无法撤销。") },
        )
    }
}

/** 字节数→ `B`、`KiB` 或 `MiB` 形式 */
private fun storageSize(bytes: Long): String = when {
    // Locale.US keeps the decimal point a period on any device. For example, 512 gives "512 B",
    // 1536 gives "1.5 KiB" and 1048576 gives "1.0 MiB". Negative input falls into this branch
    // unchanged.
    bytes < 1024L -> "$bytes B"
    // Rounding can reach the next unit's value: 1048575 bytes prints as "1024.0 KiB". Sizes of a
    // GiB and above stay in MiB.
    bytes < 1024L * 1024L -> String.format(Locale.US, "%.1f KiB", bytes / 1024.0)
    else -> String.format(Locale.US, "%.1f MiB", bytes / (1024.0 * 1024.0))
}
