package com.oblano.color.vm

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.Analytics
import com.oblano.color.data.Draft
import com.oblano.color.data.DraftStore
import com.oblano.color.engine.BatchExportRunner
import com.oblano.color.engine.ExportControl
import com.oblano.color.model.LutProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State holder for the editor screen.
 */
class EditorViewModel(application: Application) : AndroidViewModel(application) {
    val analytics: Analytics = Analytics(application)
    val drafts: DraftStore = DraftStore(application)

    private val lutCache = mutableMapOf<String, LutProfile>()
    private var lutBatchJob: Job? = null
    private var lutBatchControl: ExportControl? = null

    /** 删除一个 LUT。如果它正在被应用，先从图片上去掉。 */
    fun deleteLut(profile: LutProfile) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                LutImporter.deleteFiles(getApplication(), profile)
            }
            if (!ok) {
                setMessage("LUT 删除失败")
                return@launch
            }
            // The cache entry is dropped only after the files are gone, so a failed delete leaves
            // the cache and the applied LUT as they were.
            lutCache.remove(profile.id)
            if (params.lut?.id == profile.id) {
                // 正在使用的 LUT 先从图片上去掉。
                removeLut()
            }
            val refreshed = withContext(Dispatchers.IO) { LutLibrary.list(getApplication()) }
            setLutProfiles(refreshed)
            setMessage("已删除 LUT「${profile.title}」")
        }
    }

    /**
     * 给整批草稿应用 [profile] 的 LUT（默认强度）后批量导出。
     * 进度通过 [lutBatchProgress] / [lutBatchStage] 暴露给 UI。
     * 取消入口是 [cancelLutBatch]。
     */
    fun batchApplyLutAndExport(profile: LutProfile) {
        // Returns silently while any other batch, export or storage operation is running, so two
        // jobs never share the busy flags or the export pipeline.
        if (lutBatchBusy || busy || exportStage != null || storageBusy) return
        // 先提交当前手势，再排队当前草稿。
        commitGesture()

        lutCache[profile.id] = profile
        // 把当前任务的 LUT 数据写进 activeLutData。
        setActiveLutData(profile)
        lutBatchBusy = true
        lutBatchProgress = 0f
        lutBatchStage = "正在读取草稿"
        lutBatchJob = viewModelScope.launch {
            val src = imagePath
            try {
                val current = if (src != null && preview != null) {
                    Draft(src, params, System.currentTimeMillis(), assisted)
                } else null

                val outcome = BatchExportRunner.run(
                    context = getApplication(),
                    drafts = drafts,
                    currentSource = src,
                    currentDraft = current,
                    launchId = "LUT ${profile.title}",
                    sanitize = { d ->
                        d.copy(
                            params = d.params.copy(lut = profile.reference()),
                        )
                    },
                    onProgress = { stage, progress ->
                        lutBatchStage = stage
                        lutBatchProgress = progress
                    },
                    onControl = { lutBatchControl = it },
                )
                if (!outcome.empty) {
                    // 如果当前源图就是待批量对象，刷一遍 LUT 让用户看见效果
                    if (src != null && imagePath == src) {
                        applyLut(profile)
                    }
                    // For example, 3 succeeded and 1 failed gives "成功 3 张，失败 1 张"; with no
                    // failures the second part is left out.
                    setMessage("批量 LUT 完成：成功 ${outcome.succeeded} 张" +
                        if (outcome.failed > 0) "，失败 ${outcome.failed} 张" else "")
                    analytics.record(
                        "lut_batch",
                        mapOf(
                            "success" to outcome.succeeded,
                            "failed" to outcome.failed,
                            "size" to profile.size,
                        ),
                    )
                } else {
                    setMessage("没有可批量处理的草稿")
                }
            } catch (e: CancellationException) {
                setMessage("批量 LUT 已取消，已完成的结果保留")
            } catch (e: Exception) {
                Log.w("OblaNo", "batch LUT failed", e)
                setMessage("批量 LUT 失败：${e.message}")
            } finally {
                // Runs on success, failure and cancel alike, so the busy flag always clears and a
                // new batch can start.
                lutBatchControl = null
                lutBatchBusy = false
                lutBatchStage = ""
            }
        }
    }

    /** 取消正在跑的批量 LUT。 */
    fun cancelLutBatch() {
        // Cancels through the runner's control rather than the Job; if no control has been
        // delivered yet, nothing stops and only the label changes.
        lutBatchControl?.cancel()
        lutBatchStage = "正在取消批量 LUT…"
    }
}
