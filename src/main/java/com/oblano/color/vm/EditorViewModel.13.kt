package com.oblano.color.vm

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.Analytics
import com.oblano.color.engine.ExportCancelledException
import com.oblano.color.engine.ExportControl
import com.oblano.color.engine.ExportPipeline
import com.oblano.color.engine.ExportStage
import com.oblano.color.util.MediaOutputSpaceException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class EditorViewModel(app: Application) : AndroidViewModel(app) {
    internal val analytics: Analytics

    // ---- saveDraft ----
    private var draftGeneration = 0L
    private var draftSaveRevision = 0L
    private var exportGeneration = 0L
    private var exportControl: ExportControl? = null
    private var exportBackgrounded = false
    private var lutBatchControl: ExportControl? = null
    private var lutBatchJob: Job? = null
    private var styleBatchControl: ExportControl? = null
    private var styleBatchJob: Job? = null
    internal val draftMutex: Mutex

    fun saveDraft() {
        if (storageBusy) return
        val path = imagePath ?: return
        val generation = draftGeneration
        // Each call takes a new revision, so among saves queued on the mutex only the most recent
        // one writes drafts.
        val revision = ++draftSaveRevision
        // Captured now, so the save writes the state as it was at call time, not the state when
        // the lock is granted.
        val snapshot = params
        val edit = assisted
        viewModelScope.launch {
            draftMutex.withLock {
                // Skip saves that were superseded while waiting for the lock.
                if (imagePath != path || generation != draftGeneration || revision != draftSaveRevision) return@withLock
                try {
                    val drafts = withContext(Dispatchers.IO) {
                        buildDrafts(path, snapshot, edit)
                    }
                    publishDrafts(drafts)
                } catch (cancelled: CancellationException) {
                    // Rethrown so that scope cancellation is not reported as a failed save.
                    throw cancelled
                } catch (exception: Exception) {
                    setMessage("草稿保存失败：${exception.message}")
                }
            }
        }
    }

    // ================= 导出 =================
    fun export(quality: Int = 95, longEdge: Int = 0, nameSuffix: String = "") {
        val path = imagePath ?: return
        if (busy || storageBusy) return
        // Runs before params is read below, so the export uses whatever state this leaves.
        commitGesture()
        setBusy(true)
        setExportResult(null)
        setExportStage(ExportStage.Decoding)
        setExportCancelling(false)
        exportBackgrounded = false
        val generation = ++exportGeneration
        val control = ExportControl()
        exportControl = control
        val p = params
        viewModelScope.launch {
            val t0 = System.currentTimeMillis()
            try {
                val result = ExportPipeline.run(
                    getApplication(), path, p, control, quality, longEdge, nameSuffix,
                ) { stage ->
                    if (generation == exportGeneration) setExportStage(stage)
                }
                // A newer export has replaced this one since it started, so its result must not
                // overwrite the newer export's state or messages.
                if (generation != exportGeneration) return@launch
                setExportResult(result)
                val ms = System.currentTimeMillis() - t0
                Log.i(
                    "OblaNo",
                    "export ok ${result.width}x${result.height} downscaled=${result.downscaled} " +
                        "in ${ms}ms uri=${result.uri}",
                )
                analytics.record(
                    "export_ok",
                    mapOf("ms" to ms, "width" to result.width,
                        "height" to result.height, "downscaled" to result.downscaled),
                )
                setMessage(buildString {
                    append("已导出 ${result.width}×${result.height} · ${ms}ms")
                    if (result.downscaled) {
                        append(
                            if (longEdge > 0) "（已按所选尺寸缩小）" else "（超过导出尺寸上限，已缩放）",
                        )
                    }
                })
            } catch (cancelled: ExportCancelledException) {
                if (generation != exportGeneration) return@launch
                val ms = System.currentTimeMillis() - t0
                analytics.record("export_cancel", mapOf("ms" to ms))
                setMessage(
                    if (exportBackgrounded) {
                        "应用进入后台，已取消导出并清理未完成文件；草稿保留"
                    } else {
                        "已取消导出，草稿保留"
                    },
                )
            } catch (e: Throwable) {
                // Coroutine cancellation has to propagate, so it is rethrown before the generation
                // check and never reported as a failed export.
                if (e is CancellationException) throw e
                if (generation != exportGeneration) return@launch
                Log.w("OblaNo", "export failed", e)
                val ms = System.currentTimeMillis() - t0
                analytics.record(
                    "export_fail",
                    mapOf(
                        "category" to errorCategory(e),
                        "error_class" to e.javaClass.simpleName.take(48).ifEmpty { "unknown" },
                        "ms" to ms,
                    ),
                )
                setMessage("导出失败：${e.message}")
            } finally {
                // Only the latest export may reset the shared export state.
                if (generation == exportGeneration) {
                    exportControl = null
                    setExportStage(null)
                    setExportCancelling(false)
                    exportBackgrounded = false
                    setBusy(false)
                }
            }
        }
    }

    fun cancelExport() {
        val control = exportControl ?: return
        // The cancelling state is shown only when cancel() reports true.
        if (control.cancel()) setExportCancelling(true)
    }

    fun onAppBackgrounded() {
        if (lutBatchBusy) {
            lutBatchControl?.cancel()
            // Both the control and the job are cancelled, so in-flight pipeline work and the
            // coroutine both stop.
            lutBatchJob?.cancel()
            setLutBatchStage("应用进入后台，正在取消批量 LUT…")
        }
        if (styleBatchBusy) {
            styleBatchControl?.cancel()
            styleBatchJob?.cancel()
            setStyleBatchStage("应用进入后台，正在取消批量风格…")
        }
        // A null stage means no export is running. The background flag is set only for a live
        // export, because the cleanup in the finally block resets it.
        if (exportStage == null) return
        exportBackgrounded = true
        val control = exportControl
        if (control?.cancel() == true) setExportCancelling(true)
    }

    fun dismissExportResult() {
        setExportResult(null)
    }

    /**
     * The first matching branch wins, so keep MediaOutputSpaceException above IOException in case
     * it is a subtype.
     */
    private fun errorCategory(error: Throwable): String = when (error) {
        is OutOfMemoryError -> "oom"
        is SecurityException -> "permission"
        is MediaOutputSpaceException -> "storage_full"
        is IOException -> "io"
        else -> "unknown"
    }

}
