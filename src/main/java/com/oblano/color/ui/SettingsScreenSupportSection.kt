/*
 * Renders the "support and data" settings section as a titled column of four tappable rows
 * separated by thin dividers. The support, storage and privacy rows only forward taps to callbacks
 * passed in by the caller. The last row shows the app version and runs an update check. Its state
 * lives in two MutableState holders owned by the caller: checkMsg replaces the default subtitle
 * when non-null, and checkingUpdate switches the action label. Both are handed to checkForUpdate
 * on the caller's CoroutineScope, and because they are read during composition, writes from that
 * coroutine recompose the row.
 */
package com.oblano.color.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.oblano.color.media.AppVersionInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SettingsScreenSupportSection(
    private val unreadSupportCount: Int,
    private val onOpenSupport: () -> Unit,
    private val onManageStorage: () -> Unit,
    private val onOpenStats: () -> Unit,
    private val scope: CoroutineScope,
    private val onShowUpdate: (AppVersionInfo) -> Unit,
    private val checkMsg: MutableState<String?>,
    private val checkingUpdate: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.invoke() {
        MorandiSectionTitle("支持与数据")
        Spacer(Modifier.height(6.dp))
        // The subtitle depends on unreadSupportCount: with 3 it shows the new-message text naming
        // 3, and with 0 or a negative value it shows the default feature list.
        MorandiSettingsRow(
            title = "帮助与反馈专窗",
            subtitle = if (unreadSupportCount > 0) "开发者发来 $unreadSupportCount 条新消息，点击查看" else "上传问题截图 · 意见直达 · 在线发放兑换码",
            iconKey = "support",
            iconTint = Palette.blush,
            onClick = onOpenSupport,
            badgeCount = unreadSupportCount
        )
        // A full-width, one-dp-high Box filled with the divider colour sits between each pair of
        // rows.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.divider))
        MorandiSettingsRow(
            title = "本地存储管理",
            subtitle = "管理暗房草稿原图副本与占用空间",
            iconKey = "storage",
            iconTint = Palette.sky,
            onClick = onManageStorage
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.divider))
        MorandiSettingsRow(
            title = "隐私与匿名统计",
            subtitle = "管理本机隐私策略与可选诊断统计",
            iconKey = "shield",
            iconTint = Palette.mint,
            onClick = onOpenStats
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.divider))
        // The fixed version subtitle shows only while checkMsg is null, so any message a check
        // leaves behind stays until the state is set back to null.
        MorandiSettingsRow(
            title = "关于 OblaNo Studio",
            subtitle = checkMsg.value ?: "版本 v0.12.0 · 点击检查新版本更新",
            iconKey = "info",
            iconTint = Palette.lilac,
            onClick = {
                // Ignore taps while a check is already running
                if (!checkingUpdate.value) {
                    // Set the flag before launching so a second tap during the check is ignored;
                    // checkForUpdate clears it on every outcome, otherwise the row would stay on "检查中…" and
                    // never accept another tap.
                    checkingUpdate.value = true
                    // The check runs in the scope passed in by the caller, so its lifetime follows
                    // that scope rather than this composable.
                    scope.launch {
                        // The version string in checkForUpdate must match the one in the
                        // default subtitle, so change both together.
                        checkForUpdate(onShowUpdate, checkingUpdate, checkMsg)
                    }
                }
            },
            actionLabel = if (checkingUpdate.value) "检查中…" else "检查更新",
            actionIsPrimary = true,
            isNew = true
        )
    }
}
