/*
 * Builds the privacy and statistics settings screen from the state of a StatsViewModel, reading
 * its enabled, busy, pending, message, upload and installation-id fields on each recomposition.
 * Turning stats off and the flush and clear actions call the view model directly. Turning stats on
 * and clearing the installation id only set the caller's confirmation flags to true. The detail
 * flag is hoisted: the caller holds it, and the card flips it through setDetailVisible. The three
 * private helpers draw the header pill, the info card and the label of the on/off bar.
 */
package com.oblano.color.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.vm.StatsViewModel

/**
 * The dialog flags and the detail flag belong to the caller. This composable only ever sets
 * confirmEnable and confirmReset to true, and passes the detail flag on to the card.
 */
@Composable
internal fun StatsScreenContent(
    onBack: () -> Unit,
    vm: StatsViewModel,
    confirmEnable: (Boolean) -> Unit,
    context: Context,
    detailVisible: Boolean,
    setDetailVisible: (Boolean) -> Unit,
    confirmReset: (Boolean) -> Unit
) {
    // The inset paddings come before verticalScroll, so they stay fixed outside the scrolling
    // area. The 20/16 dp padding comes after it, so that padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The actions slot holds the on/off pill, which reads vm.enabled, so the pill and the bar
        // below always show the same state.
        MorandiPageHeader(
            title = "隐私与统计",
            subtitle = "默认关闭 · 设备出现问题时可开启以便开发者核查",
            onBack = onBack,
            actions = { statsHeaderContent(vm) }
        )

        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Palette.accent.copy(alpha = 0.12f),
            border = BorderStroke(1.dp, Palette.accent.copy(alpha = 0.4f))
        ) {

        }

        Surface(
            shape = RoundedCornerShape(18.dp),
            color = Palette.surface,
            border = BorderStroke(1.dp, Palette.cardBorder)
        ) {
            // The detail flag and its setter are passed through unchanged; this screen never
            // decides on its own whether the full id is shown.
            statsCardContent(vm = vm, context = context, detailVisible = detailVisible, setDetailVisible = setDetailVisible)
        }

        // Turning off happens directly; turning on asks for confirmation first
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clickable(enabled = !vm.busy) {
                    // Enabling never calls setStatsEnabled(true) here; it only raises the caller's
                    // dialog. The clickable is disabled while vm.busy, so a second tap cannot
                    // start another toggle before the first one finishes.
                    if (vm.enabled) vm.setStatsEnabled(false) else confirmEnable(true)
                },
            shape = RoundedCornerShape(14.dp),
            color = if (vm.enabled) Palette.surfaceHigh else Palette.accent
        ) {
            // The fill colour and the label both depend on vm.enabled: surfaceHigh with a
            // primary-coloured label when stats are on, and accent with an onAccent label when
            // they are off.
            statsActionContent(vm)
        }

        // ----- 收集范围 -----
        SectionTitle("会收集")
        // These bullets are fixed text. Nothing on this screen checks or enforces the collection
        // scope they describe.
        Bullet("功能使用：打开编辑器、曲线／HSL／蒙版、预设、风格与修图")
        Bullet("导出结果：成功或失败、耗时、图片尺寸、是否因设备上限缩放")
        Bullet("运行环境：应用版本、Android 版本、设备型号")
        Bullet("故障类别：例如网络、权限、内存，不含具体路径或链接")

        SectionTitle("不会上传")
        Bullet("照片内容、缩略图或任何图像像素")
        Bullet("文件名、相册路径、草稿内容与编辑参数")
        Bullet("账号、密码或支付信息")
        Bullet("通讯录、位置、IMEI 等设备标识")

        Text(
            "关闭统计会立即停止记录，并清除尚未发送的队列。服务器仅保留最近 90 天的统计事件。",
            color = Palette.textTertiary,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )

        // ----- 手动操作 -----
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Flushing needs stats to be on and at least one queued event. For example, with
            // pending = 3 but stats off, the button stays disabled. Clearing the queue does not
            // require stats to be on.
            TextAction("立即上报", enabled = !vm.busy && vm.enabled && vm.pending > 0, onClick = { vm.flushNow() })
            TextAction("清除待上报", enabled = !vm.busy && vm.pending > 0, onClick = { vm.clearPending() })
            // Like enabling, this only asks the caller to show its confirmation and does not clear
            // anything itself.
            TextAction("清除安装标识", enabled = !vm.busy, onClick = { confirmReset(true) })
        }

        // The message is copied to a local first, because a property of another class cannot be
        // smart-cast to non-null after the check.
        val message = vm.message
        if (message != null) {
            Text(message, color = Palette.accent, fontSize = 13.sp, lineHeight = 21.sp)
        }

        // This spacer sits after the 16 dp spacedBy gap, so the page ends with 28 dp of space
        // before the bottom padding.
        Spacer(Modifier.height(12.dp))
    }

}

/** The on/off pill beside the page title. */
@Composable
private fun statsHeaderContent(vm: StatsViewModel) {
    // The background is the same colour as the text at 14% alpha, so the pill's tint follows the
    // state: success when on, tertiary when off.
    val pillColor = if (vm.enabled) Palette.success else Palette.textTertiary
    Text(
        if (vm.enabled) "已开启" else "已关闭",
        modifier = Modifier.background(pillColor.copy(alpha = 0.14f), RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = pillColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Status, queue, last upload and the installation id (short form; tapping it shows the full id,
 * and 复制 puts the full id on the clipboard).
 */
@Composable
private fun statsCardContent(vm: StatsViewModel, context: Context, detailVisible: Boolean, setDetailVisible: (Boolean) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        InfoRow("统计状态", if (vm.enabled) "已开启" else "已关闭")
        InfoRow("待上报事件", "${vm.pending} 条")
        InfoRow("上次上报", uploadTime(vm.lastUploadAt, vm.lastUploadOk))
        // The Row wraps the InfoRow so that a tap anywhere on the row flips the caller's detail
        // flag.
        Row(Modifier.fillMaxWidth().clickable { setDetailVisible(!detailVisible) }) {
            // If the chosen id is empty, for example when no short id exists yet, the row shows
            // the placeholder text instead of a blank.
            InfoRow("安装标识", (if (detailVisible) vm.installIdFull else vm.installIdShort).ifEmpty { "未生成" })
        }
        // 复制 appears only when the full id is visible and non-empty, so the clipboard never
        // receives an empty id.
        if (detailVisible && vm.installIdFull.isNotEmpty()) {
            TextAction("复制", onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("installation", vm.installIdFull))
            })
        }
    }
}

/** The label of the on/off bar. */
@Composable
private fun statsActionContent(vm: StatsViewModel) {
    // Filling the whole 52 dp bar lets the centre arrangements put the label in the middle of the
    // tap target.
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (vm.enabled) "关闭匿名统计" else "开启匿名统计",
            color = if (vm.enabled) Palette.textPrimary else Palette.onAccent,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}
