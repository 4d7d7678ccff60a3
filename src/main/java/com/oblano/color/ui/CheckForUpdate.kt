/*
 * Fetches the latest version info, then turns off the checking flag and sets checkMsg to one of
 * three outcomes. onShowUpdate is called only when an update exists.
 */
package com.oblano.color.ui

import androidx.compose.runtime.MutableState

import com.oblano.color.media.AppVersionInfo
import com.oblano.color.media.OperationsClient

internal suspend fun checkForUpdate(
    onShowUpdate: (AppVersionInfo) -> Unit,
    checkingUpdate: MutableState<Boolean>,
    checkMsg: MutableState<String?>,
) {
    val info = OperationsClient.fetchAppVersion()
    // This runs before the branching, so a failed fetch that returns null also ends the checking
    // state.
    checkingUpdate.value = false
    when {
        info == null -> checkMsg.value = "无法连接更新服务，请检查网络"
        info.hasUpdate -> {
            checkMsg.value = "发现新版本 v${info.latestVersionName}"
            onShowUpdate(info)
        }
        else -> checkMsg.value = "当前已是最新版本 v0.12.0"
    }
}
