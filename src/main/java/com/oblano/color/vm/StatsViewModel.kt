/*
 * Mirrors the analytics status as Compose state for a settings screen and runs the user's
 * analytics actions. Each action sets busy, calls Analytics inside viewModelScope, copies a fresh
 * StatsStatus into the state fields through apply, and sets a user-facing message. The busy flag
 * makes overlapping actions return early, and the finally blocks always clear it. Construction
 * starts an initial status read.
 */
package com.oblano.color.vm

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.Analytics
import com.oblano.color.analytics.StatsStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatsViewModel(application: Application) : AndroidViewModel(application) {
    private val analytics: Analytics = Analytics.get(application)

    var enabled by mutableStateOf(false)
        private set

    var pending by mutableStateOf(0)
        private set

    var lastUploadAt by mutableStateOf(0L)
        private set

    var lastUploadOk by mutableStateOf(false)
        private set

    var installIdShort by mutableStateOf("")
        private set

    var installIdFull by mutableStateOf("")
        private set

    /**
     * Set before launching and cleared in finally, so a second tap during an action is ignored;
     * refresh and ensureSession do not check it.
     */
    var busy by mutableStateOf(false)
        private set

    var message by mutableStateOf<String?>(null)
        private set

    init {
        refresh()
    }

    fun ensureSession() {
        viewModelScope.launch {
            // Session failures are ignored; the status is refreshed either way.
            withContext(Dispatchers.IO) { runCatching { analytics.ensureSession() } }
            // Runs even when ensureSession failed, so the shown state still reflects storage.
            refreshNow()
        }
    }

    fun refresh() {
        viewModelScope.launch { refreshNow() }
    }

    fun setStatsEnabled(value: Boolean) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { analytics.setEnabled(value) }
                apply(analytics.status())
                message = if (value) "匿名统计已开启，正在上报首批事件" else "匿名统计已关闭，未发送的本地队列已清除"
                if (value) {
                    // After enabling, waits 1.5 seconds before re-reading, so pending can reflect
                    // the first upload attempt.
                    delay(1_500)
                    refreshNow()
                }
            } catch (e: Exception) {
                // Rethrowing keeps a scope cancellation from being shown as a failed save.
                if (e is CancellationException) throw e
                message = "统计设置保存失败：${e.message}"
            } finally {
                busy = false
            }
        }
    }

    fun flushNow() {
        // Flushing is allowed only while stats are enabled, going by the last applied status.
        if (busy || !enabled) return
        busy = true
        viewModelScope.launch {
            try {
                analytics.flush()
                // The status is re-read 1.2 seconds after flush, and the message is chosen from
                // that refreshed pending count: with 0 it reports success, with 3 it reports 3
                // still waiting.
                delay(1_200)
                refreshNow()
                message = if (pending == 0) "统计已上报" else "已尝试上报，仍有 $pending 条待发送"
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                message = "上报失败：${e.message}"
            } finally {
                busy = false
            }
        }
    }

    fun clearPending() {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { analytics.clearQueue() }
                apply(analytics.status())
                message = "本机待上报的统计已清除"
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                message = "清除失败：${e.message}"
            } finally {
                busy = false
            }
        }
    }

    fun resetIdentity() {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { analytics.resetIdentity() }
                apply(analytics.status())
                message = "安装标识与本地统计已清除，统计保持关闭"
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                message = "清除安装标识失败：${e.message}"
            } finally {
                busy = false
            }
        }
    }

    /**
     * Any read failure only sets message and leaves the previous state fields unchanged; busy is
     * not touched here.
     */
    private suspend fun refreshNow() {
        try {
            apply(withContext(Dispatchers.IO) { analytics.status() })
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            message = "统计状态读取失败：${e.message}"
        }
    }

    private fun apply(status: StatsStatus) {
        enabled = status.enabled
        pending = status.pending
        lastUploadAt = status.lastUploadAt
        lastUploadOk = status.lastUploadOk
        // take(13) keeps at most 13 characters, so an id of 8 characters stays whole.
        installIdShort = status.installId.take(13)
        installIdFull = status.installId
    }
}
