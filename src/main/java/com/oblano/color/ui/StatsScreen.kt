/*
 * Shows the statistics screen inside MorandiBackground and keeps three saveable flags that the
 * content changes through the setter lambdas passed to it. Two of the flags open confirmation
 * dialogs. Only their confirm buttons call the view model, either to turn anonymous statistics on
 * or to reset the device identity. The small helpers below draw labelled rows, section titles and
 * bullet lines, and format the last upload time.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.oblano.color.vm.StatsViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun StatsScreen(vm: StatsViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // rememberSaveable keeps these flags through configuration changes, so an open dialog or
    // expanded detail section is still there after recreation.
    var confirmEnable by rememberSaveable { mutableStateOf(false) }
    var confirmReset by rememberSaveable { mutableStateOf(false) }
    var detailVisible by rememberSaveable { mutableStateOf(false) }

    MorandiBackground {
        StatsScreenContent(
            onBack = onBack,
            vm = vm,
            confirmEnable = { confirmEnable = it },
            context = context,
            detailVisible = detailVisible,
            setDetailVisible = { detailVisible = it },
            confirmReset = { confirmReset = it },
        )
    }

    // The dialog comes after the content in composition. Dismissing it or pressing cancel only
    // clears the flag, so statistics stay off unless the confirm button is pressed.
    if (confirmEnable) {
        AlertDialog(
            onDismissRequest = { confirmEnable = false },
            title = { Text("开启匿名统计？") },
            text = {
                Text(
                    "开启后，应用会生成一个随机编号（UUID），并大致每 6 小时向作者的" +
                    "服务器上报一份匿名使用统计。上报内容仅限「目录内容类型」（图片/音频/" +
                    "文本等）及其完成次数、以及合计次数等聚合数字。",
                    fontSize = 13.sp, lineHeight = 19.sp, color = Palette.textSecondary,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmEnable = false
                    vm.setStatsEnabled(true)
                }) { Text("我已了解，开启", color = Palette.accent) }
            },
            dismissButton = {
                TextButton(onClick = { confirmEnable = false }) {
                    Text("取消", color = Palette.textSecondary)
                }
            },
        )
    }

    // Resetting follows the same pattern: vm.resetIdentity runs only from the confirm button,
    // after the flag has been cleared to close the dialog.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("重置本机编号？") },
            text = {
                Text(
                    "重置后，应用会生成一个新的随机编号。旧编号下的次数数据将不再累积到同一项" +
                    "合计里。本机的使用统计不会被清除。",
                    fontSize = 13.sp, lineHeight = 19.sp, color = Palette.textSecondary,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    vm.resetIdentity()
                }) { Text("重置", color = Palette.accent) }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) {
                    Text("取消", color = Palette.textSecondary)
                }
            },
        )
    }
}

@Composable
internal fun InfoRow(label: String, value: String) {
    // The weighted Spacer takes the free width and pushes the value to the right edge. Top
    // alignment keeps the label level with the value's first line when the value wraps.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, color = Palette.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = Palette.textPrimary, fontSize = 13.sp)
    }
}

@Composable
internal fun SectionTitle(title: String) {
    Text(title, color = Palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
}

@Composable
internal fun Bullet(text: String) {
    Text("· $text", color = Palette.textSecondary, fontSize = 13.sp, lineHeight = 21.sp)
}

/**
 * The timestamp is read as epoch milliseconds. Zero or a negative value means no upload yet and
 * returns the fixed text before any formatting. Otherwise, ok=false adds a failure marker after
 * the formatted time.
 */
internal fun uploadTime(timestamp: Long, ok: Boolean): String {
    if (timestamp <= 0L) return "尚未上报"
    // The pattern gives month-day hour:minute with no year, in the default locale and time zone.
    val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    val base = fmt.format(Date(timestamp))
    return if (ok) base else "$base（失败）"
}
