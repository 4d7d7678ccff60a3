package com.oblano.color.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblano.color.data.OperationsStore
import com.oblano.color.media.AppVersionInfo
import com.oblano.color.media.OperationsClient

internal suspend fun checkAppUpdate(
    context: Context,
    updateInfo: MutableState<AppVersionInfo?>,
    showUpdateDialog: MutableState<Boolean>
) {
    val info = OperationsClient.fetchAppVersion() ?: return
    if (!info.hasUpdate) return
    val skippedKey = OperationsStore.skippedVersionKey(context)
    // Force-update ignores the skip flag.
    val shouldShow = info.mustUpdate || info.skipKey != skippedKey
    if (shouldShow) {
        updateInfo.value = info
        showUpdateDialog.value = true
    }
}
