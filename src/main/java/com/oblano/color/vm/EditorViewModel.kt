/*
 * Holds every piece of editor state as Compose snapshot state and runs all editing, draft, preset,
 * style, LUT, batch and export work for the screen. Edits go through updateParams and updateState:
 * a committed change goes straight onto the undo stack, and an uncommitted one records a gesture
 * baseline that commitGesture later turns into a single undo step, followed by saveDraft. Long
 * work is launched in viewModelScope, runs on Dispatchers.IO or Default, and is guarded by a busy
 * flag. Results are applied only after checking that the same image, preview or generation counter
 * is still current. draftMutex serialises draft file work and presetMutex serialises the preset
 * library, while exportGeneration and lutRequest discard stale completions.
 */
package com.oblano.color.vm

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.Analytics
import com.oblano.color.data.AiSettingsStore
import com.oblano.color.data.Draft
import com.oblano.color.data.DraftStorage
import com.oblano.color.data.DraftStorageUsage
import com.oblano.color.data.DraftStore
import com.oblano.color.data.ImageStore
import com.oblano.color.data.LutStore
import com.oblano.color.data.PortablePreferences
import com.oblano.color.data.PresetLibrary
import com.oblano.color.data.PresetStore
import com.oblano.color.data.PresetTransfer
import com.oblano.color.data.RecipeCode
import com.oblano.color.data.RetouchPreferenceStore
import com.oblano.color.data.StyleStore
import com.oblano.color.engine.BatchExportRunner
import com.oblano.color.engine.ExportCancelledException
import com.oblano.color.engine.ExportControl
import com.oblano.color.engine.ExportPipeline
import com.oblano.color.engine.ExportStage
import com.oblano.color.engine.Histogram
import com.oblano.color.engine.SmartSegmenter
import com.oblano.color.model.AssistedEdit
import com.oblano.color.model.BeautySettings
import com.oblano.color.model.EditParams
import com.oblano.color.model.EditorState
import com.oblano.color.model.FaceRetouch
import com.oblano.color.model.Geometry
import com.oblano.color.model.LocalMask
import com.oblano.color.model.LutProfile
import com.oblano.color.model.MaskKind
import com.oblano.color.model.MaskShape
import com.oblano.color.model.Preset
import com.oblano.color.model.Presets
import com.oblano.color.model.Retouch
import com.oblano.color.model.StyleFixes
import com.oblano.color.model.StyleProfile
import com.oblano.color.util.GallerySaver
import com.oblano.color.util.MediaOutputSpaceException
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Extends AndroidViewModel so the Application is at hand for the stores, the content resolver and
 * AiSettingsStore. Observable fields use mutableStateOf with private or internal setters, so
 * Compose recomposes when they change while writes stay inside this class or, for internal
 * setters, the same module.
 */
class EditorViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Internal so that module helpers receiving this view model (the calls below pass
     * this@EditorViewModel) can reach the store.
     */
    internal val images = ImageStore(application)

    // ---- 草稿 / 导出恢复 ----
    internal val drafts = DraftStore(application)
    internal val draftStorage = DraftStorage(application)
    /**
     * Each record call below sends an event name with a small map of counts, booleans or short
     * strings.
     */
    internal val analytics = Analytics.get(application)
    /**
     * Stays null until refreshStorageUsage or clearAllDrafts loads it, and is set back to null
     * when either load fails.
     */
    var storageUsage: DraftStorageUsage? by mutableStateOf(null)
        private set
    /**
     * Set only by clearAllDrafts, for the whole clear-and-reload sequence. While it is true,
     * saveDraft, importImage, restoreDraft, export, face detection, smart masks, auto correction
     * and the batch jobs all return early.
     */
    var storageBusy: Boolean by mutableStateOf(false)
        private set
    /**
     * Re-entry guard for refreshStorageUsage, so taps while a usage scan runs do not start a
     * second scan.
     */
    var storageLoading: Boolean by mutableStateOf(false)
        private set
    internal val styleStore = StyleStore(application)
    internal val presetStore = PresetStore(application)
    // Serialises every read and write of the preset library.
    private val presetMutex = Mutex()
    internal val retouchPreferences = RetouchPreferenceStore(application)
    internal val lutStore = LutStore(application)

    /** 是否存在可恢复的草稿。 */
    var hasDraft: Boolean by mutableStateOf(false)
        private set
    /** 草稿元信息；无草稿为 null。 */
    var draftInfo: Draft? by mutableStateOf(null)
        private set
    /** 草稿快照缩略图；无则 null。 */
    var draftThumb: Bitmap? by mutableStateOf(null)
        private set
    /** 全部草稿列表。 */
    var draftList: List<Draft> by mutableStateOf(emptyList())
        private set
    /** 草稿操作进行中。 */
    var draftsBusy: Boolean by mutableStateOf(false)
        private set

    /**
     * Loaded once in init and replaced by saveRetouchPreference and confirmPortableImport. When it
     * is null, applyRetouchPreference does nothing.
     */
    var retouchPreference: BeautySettings? by mutableStateOf(null)
        private set

    /**
     * Also blocks confirmPortableImport, because that import can overwrite the stored preference.
     */
    var retouchPreferenceBusy: Boolean by mutableStateOf(false)
        private set

    /**
     * Starts as an empty PresetLibrary until refreshPresets finishes. It is replaced only while
     * presetMutex is held.
     */
    var presetLibrary: PresetLibrary by mutableStateOf(PresetLibrary())
        private set

    var presetsBusy: Boolean by mutableStateOf(false)
        private set

    // ---- 当前编辑状态 ----
    var imagePath: String? by mutableStateOf(null)
        private set
    /**
     * Derived from the last path component in applyLoadedImage; it is not read back from any
     * store.
     */
    var fileName: String by mutableStateOf("")
        private set
    /**
     * Background work compares this reference by identity (!==) against the bitmap it started
     * with, so a reloaded image drops late results even when the pixels are the same.
     */
    var preview: Bitmap? by mutableStateOf(null)
        private set

    /** 当前调色参数。 */
    var params: EditParams by mutableStateOf(EditParams())
        private set

    /** 长流程进行中。 */
    var busy: Boolean by mutableStateOf(false)
        private set

    /** 导出进度阶段；非导出时为 null。 */
    var exportStage: ExportStage? by mutableStateOf(null)
        internal set

    /** 用户已请求取消导出。 */
    var exportCancelling: Boolean by mutableStateOf(false)
        private set

    /**
     * Cancel handle for the export that currently owns the shared export state. It is cleared in
     * export's finally block only by the latest generation.
     */
    private var exportControl: ExportControl? = null
    /**
     * Set by onAppBackgrounded. It decides which cancellation message export shows, then is reset
     * with the rest of the export state.
     */
    private var exportBackgrounded = false
    /**
     * Cleared at the start of each export and by dismissExportResult. Only a completion whose
     * generation is still current sets it.
     */
    var exportResult: ExportPipeline.Result? by mutableStateOf(null)
        private set
    /**
     * 导出代次。
     *
     * Only ever incremented, including on clear.
     */
    internal var exportGeneration = 0L
    /** 启动时的中断导出检查进行中，初始为 true。 */
    var exportRecoveryBusy: Boolean by mutableStateOf(true)
        private set

    /** 一次性提示。 */
    var message: String? by mutableStateOf(null)
        internal set

    /**
     * Public entry point that lets the UI set the one-time message or clear it with null, since
     * the property setter itself is internal.
     */
    fun setMessage(value: String?) {
        message = value
    }

    // ---- saveDraft ----
    private var draftGeneration: Long = 0L

    /** 草稿保存修订号。 */
    private var draftSaveRevision: Long = 0L

    // ---- 撤销 / 重做 ----
    /** 手势开始前的编辑状态快照。 */
    private var gestureBaseline: EditorState? = null

    /** 自动矫正的建议参数。 */
    private var correctionSuggestion: EditParams? = null
    val appliedPreset: Preset?
        get() = assisted?.preset
    /** 当前预设的应用强度；未应用预设时为 1。 */
    val presetStrength: Float get() = assisted?.presetStrength ?: 1f
    /**
     * These two flags mirror whether the stacks are non-empty. They are refreshed only through
     * updateHistoryFlags.
     */
    var canUndo: Boolean by mutableStateOf(false)
        private set
    var canRedo: Boolean by mutableStateOf(false)
        private set

    companion object {
        /** 撤销/重做栈上限。 */
        private const val MAX_HISTORY = 50
        /** 自动样片分析用降采样边长。 */
        internal const val STYLE_SAMPLE_DIMENSION = 512
        /**
         * Log tag shared by every Log call in this class.
         */
        internal const val TAG = "OblaNo"
    }

    // ---- 直方图 ----
    var histogram: Histogram? by mutableStateOf(null)
        private set

    // ---- 区域遮罩：当前选中的调色槽位 ----
    var selectedMaskIndex: Int by mutableStateOf(0)

    // ---- 局部美颜：当前选中的检测人脸索引 ----
    var selectedFaceIndex: Int by mutableStateOf(0)

    // ---- 人脸检测 ----
    var faceDetectBusy: Boolean by mutableStateOf(false)
        private set

    // ---- 人物抠图（Magic Select ML）----
    var smartMaskBusy: Boolean by mutableStateOf(false)
        private set

    // ---- 自动样片风格模仿 ----
    /** 已保存样片风格配置。 */
    var styleProfiles: List<StyleProfile> by mutableStateOf(emptyList())
        private set
    /**
     * Shared lock for style creation, renaming, deletion checks and portable backup import and
     * export, so these flows cannot overlap.
     */
    var stylesBusy: Boolean by mutableStateOf(false)
        internal set

    // ---- 自定义 LUT ----
    /** 已保存 LUT 配置。 */
    var lutProfiles: List<LutProfile> by mutableStateOf(emptyList())
        private set
    /** 单张 LUT 流程锁。 */
    var lutBusy: Boolean by mutableStateOf(false)
        private set
    /** 批量 LUT 流程锁。 */
    var lutBatchBusy: Boolean by mutableStateOf(false)
        private set
    /**
     * Fraction reported by BatchExportRunner through onStage. It is reset to 0 when a new LUT
     * batch starts.
     */
    var lutBatchProgress: Float by mutableStateOf(0f)
        private set
    var lutBatchStage: String by mutableStateOf("")
        private set
    /**
     * Kept so that onAppBackgrounded and onCleared can cancel the coroutine itself in addition to
     * the runner's control.
     */
    private var lutBatchJob: Job? = null
    /**
     * Handed over by BatchExportRunner through onControlChange and cleared in the batch's finally
     * block.
     */
    private var lutBatchControl: ExportControl? = null
    /** 单张 LUT 异步请求代次。 */
    private var lutRequest: Long = 0L

    // ---- 批量样片风格 ----
    var styleBatchBusy: Boolean by mutableStateOf(false)
        private set
    var styleBatchProgress: Float by mutableStateOf(0f)
        private set
    var styleBatchStage: String by mutableStateOf("")
        private set
    /** Cancel handle + job of the running style batch. */
    private var styleBatchJob: Job? = null
    private var styleBatchControl: ExportControl? = null

    /** 当前应用的 LUT 数据。 */
    var activeLutData: LutProfile? by mutableStateOf(null)

    /**
     * LUT id -> 已解析 LUT 缓存。
     *
     * Parsed LUT profiles by id; null = attempted and unavailable.
     */
    private val lutCache: MutableMap<String, LutProfile?> = mutableMapOf()

    /**
     * Holds a decoded backup awaiting confirmation. prepareStyle refuses to start while it is set,
     * and dismissPortableImport or a successful confirm clears it.
     */
    var pendingPortable: PortablePreferences? by mutableStateOf(null)
        private set

    var pendingStyle: PendingStyleCreation? by mutableStateOf(null)
        internal set

    /** AI 辅助编辑方案。 */
    var assisted: AssistedEdit? by mutableStateOf(null)
        private set
    /** 矫正调用进行中。 */
    var correctionBusy: Boolean by mutableStateOf(false)
        private set
    /** AI 调色调用进行中。 */
    var aiGradingBusy: Boolean by mutableStateOf(false)
        internal set

    /** AI 调色应用摘要；非 null 表示已应用。 */
    var aiGradingSummary: String? by mutableStateOf(null)
        internal set

    /**
     * The last element is the most recent state. Both stacks hold full EditorState snapshots, not
     * diffs.
     */
    private val undoStack = ArrayDeque<EditorState>()
    private val redoStack = ArrayDeque<EditorState>()
    /**
     * Held around draft listing, saving, restore loading, deletion, storage usage and clearing, so
     * draft files are never read and written at the same time by these paths.
     */
    internal val draftMutex = Mutex()

    init {
        // 启动时清理中断的导出；草稿保留，重新导出时重试
        viewModelScope.launch {
            // The recovery report is shown only when busy is false, so it does not replace a
            // message from an import, restore or export that is already running. Failures take
            // precedence over removals.
            try {
                val result = withContext(Dispatchers.IO) {
                    recoverInterrupted()
                }
                if (result.failed > 0 && !busy) {
                    message = "有 ${result.failed} 个未完成导出无法清理，重新导出时会重试；草稿保留"
                } else if (result.removed > 0 && !busy) {
                    message = "已清理 ${result.removed} 个中断导出，草稿保留，可重新导出"
                }
            } catch (e: Exception) {
                // kotlinx.coroutines.CancellationException is an alias of
                // java.util.concurrent.CancellationException, so this rethrows coroutine
                // cancellation instead of reporting it as a failure.
                if (e is CancellationException) throw e
                if (!busy) {
                    message = "中断导出检查失败，重新导出时会重试；草稿保留"
                }
            } finally {
                exportRecoveryBusy = false
            }
        }
        // Each refresh launches its own coroutine and none is awaited, so these loads and the
        // recovery above can finish in any order.
        refreshDraft()
        refreshStyles()
        refreshPresets()
        // If loading fails, retouchPreference stays null and only a message is shown.
        viewModelScope.launch {
            try {
                retouchPreference = withContext(Dispatchers.IO) { retouchPreferences.load() }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                message = "修图偏好读取失败，可重新保存：${e.message}"
            }
        }
    }

    /**
     * getOrNull returns null instead of throwing when the index is out of range, for example while
     * no faces exist.
     */
    val selectedFace: FaceRetouch? get() = params.retouch.faces.getOrNull(selectedFaceIndex)

    val selectedMask: LocalMask? get() = params.masks.getOrNull(selectedMaskIndex)

    /**
     * Defaults used when nothing is applied: style strength 0.8 and correction strength 0.
     */
    val appliedStyleId: String? get() = assisted?.style?.id
    val styleStrength: Float get() = assisted?.styleStrength ?: 0.8f
    val correctionStrength: Float get() = assisted?.correctionStrength ?: 0f
    val appliedStyle: StyleProfile? get() = assisted?.style
    val appliedStyleFixes: StyleFixes get() = assisted?.styleFixes ?: StyleFixes()

    /**
     * The snapshot that is compared, pushed and restored by the undo system.
     */
    private fun currentState() = EditorState(params, assisted)

    /**
     * Assigns params and then assisted, clamps the selections to the new lists, and then syncs
     * activeLutData with the restored LUT reference.
     */
    private fun restoreState(state: EditorState) {
        params = state.params
        assisted = state.assisted
        normalizeSelection()
        syncLut()
    }

    fun onHistogram(histogram: Histogram) {
        this.histogram = histogram
    }

    /**
     * Lists drafts under draftMutex so the listing does not interleave with a save or delete, and
     * publishes the result on the main thread.
     */
    fun refreshDraft() {
        viewModelScope.launch {
            draftMutex.withLock {
                try {
                    val drafts = withContext(Dispatchers.IO) { listDrafts(this@EditorViewModel) }
                    publishDrafts(drafts)
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    message = "草稿读取失败：${error.message}"
                }
            }
        }
    }

    /**
     * The only place that writes draftList, draftInfo and hasDraft, so the three are always
     * updated together.
     */
    private fun publishDrafts(drafts: List<Draft>) {
        draftList = drafts
        draftInfo = drafts.firstOrNull()
        hasDraft = drafts.isNotEmpty()
    }

    /**
     * Commits the open gesture and saves the previous image's draft first. saveDraft captures the
     * old imagePath at call time, so those edits are stored before the switch.
     */
    fun importImage(uri: Uri) {
        if (busy || storageBusy) return
        commitGesture()
        saveDraft()
        busy = true
        viewModelScope.launch {
            try {
                // The ImageImporter call returns the copied file and a decoded bitmap, and runs on
                // Dispatchers.IO.
                val (file, bitmap) = withContext(Dispatchers.IO) { ImageImporter(this@EditorViewModel, uri)() }
                // A fresh EditParams() means a newly imported image always opens without
                // adjustments. The second saveDraft call adds it to the draft list right away.
                applyLoadedImage(file.absolutePath, bitmap, EditParams())
                saveDraft()
                analytics.record("editor_open", mapOf("source" to "new"))
            } catch (error: Throwable) {
                Log.w(TAG, "import failed", error)
                message = error.message ?: "无法导入这张图片"
            } finally {
                busy = false
            }
        }
    }

    /**
     * 把本地文件路径转为 Uri 后交给 [importImage] 导入编辑器。
     */
    fun importLocalFile(sourcePath: String) {
        // Uri.fromFile builds a file: Uri, which then goes through the same import path as picked
        // content.
        importImage(Uri.fromFile(File(sourcePath)))
    }

    /** AI 创作：用已配置的对话模型按自然语言意图为当前预览调色；未配置时提示用户。 */
    fun applyAiColorGrading(intent: String) {
        // Does nothing without a preview or while any other long task runs. The chat settings must
        // report isConfigured before anything starts.
        val bitmap = preview ?: return
        if (aiGradingBusy || busy || storageBusy || correctionBusy) return
        val chat = AiSettingsStore.load(getApplication()).chat
        if (!chat.isConfigured) {
            message = "请先在「AI 创作 → 模型服务」中配置对话模型（Base URL、Key 与模型名）"
            return
        }
        commitGesture()
        aiGradingBusy = true
        // Path and histogram are captured before launch so that the five-argument overload works
        // on the values current at request time.
        val path = imagePath
        val hist = histogram
        viewModelScope.launch {
            applyAiColorGrading(chat, bitmap, intent, hist, path)
        }
    }

    /**
     * The default argument restores the first draft of the list. A null target or busy state
     * returns without a message.
     */
    fun restoreDraft(draft: Draft? = draftInfo) {
        val target = draft ?: return
        if (busy || storageBusy) return
        commitGesture()
        saveDraft()
        busy = true
        viewModelScope.launch {
            try {
                // Loading happens under draftMutex so that a queued save cannot write this draft
                // while it is being read. loaded.first is the Draft and loaded.second is its
                // bitmap.
                val loaded = draftMutex.withLock { withContext(Dispatchers.IO) { loadDraftWithPreview(target) } }
                applyLoadedImage(loaded.first.imagePath, loaded.second, loaded.first.params, loaded.first.assisted)
                saveDraft()
                analytics.record("editor_open", mapOf("source" to "draft"))
            } catch (error: Throwable) {
                Log.w(TAG, "restore failed", error)
                message = "草稿原图不可用：${error.message}"
                // On failure the list is reloaded, since the draft whose source image could not be
                // read may have changed on disk.
                refreshDraft()
            } finally {
                busy = false
            }
        }
    }

    /**
     * Refuses while any draft, import or clear work runs. check(ok) turns a false result into an
     * IllegalStateException that the catch reports.
     */
    fun deleteDraft(draft: Draft) {
        if (draftsBusy || busy || storageBusy) return
        draftsBusy = true
        viewModelScope.launch {
            draftMutex.withLock {
                try {
                    val ok = withContext(Dispatchers.IO) { deleteDraftFile(this@EditorViewModel, draft) }
                    check(ok) { "删除失败" }
                    // If the deleted draft is the open image, the editor is emptied and history
                    // dropped, so no later saveDraft can recreate it.
                    if (imagePath == draft.imagePath) {
                        imagePath = null
                        preview = null
                        assisted = null
                        params = EditParams()
                        gestureBaseline = null
                        undoStack.clear()
                        redoStack.clear()
                        updateHistoryFlags()
                    }
                    // Relisting happens inside the same lock so that the published list matches
                    // the state after the deletion.
                    val freshDrafts = withContext(Dispatchers.IO) { listDrafts(this@EditorViewModel) }
                    publishDrafts(freshDrafts)
                    message = "已删除草稿及应用内原图副本，相册不受影响"
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    message = "草稿删除失败：${error.message}"
                } finally {
                    draftsBusy = false
                }
            }
        }
    }

    /**
     * Replaces the whole editing session: params, assisted data, selections and both history
     * stacks. The cached correction suggestion survives only if the restored assisted data has
     * correctionAnalyzed set.
     */
    private fun applyLoadedImage(path: String, bitmap: Bitmap, restored: EditParams, restoredAssisted: AssistedEdit? = null) {
        imagePath = path
        fileName = File(path).name
        preview = bitmap
        params = restored
        // syncLut reads only params.lut, so calling it before assisted is assigned makes no
        // difference.
        syncLut()
        assisted = restoredAssisted
        correctionSuggestion = restoredAssisted?.takeIf { it.correctionAnalyzed }?.correction
        aiGradingSummary = null
        histogram = null
        undoStack.clear()
        redoStack.clear()
        gestureBaseline = null
        selectedMaskIndex = 0
        selectedFaceIndex = 0
        updateHistoryFlags()
    }

    /**
     * Reads usage under draftMutex so that the figure is not taken in the middle of a save or
     * clear.
     */
    fun refreshStorageUsage() {
        if (storageLoading) return
        storageLoading = true
        viewModelScope.launch {
            try {
                draftMutex.withLock {
                    storageUsage = withContext(Dispatchers.IO) { loadStorageUsage() }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                storageUsage = null
                message = "草稿占用读取失败：${error.message}"
            } finally {
                storageLoading = false
            }
        }
    }

    /**
     * Raising draftGeneration before launch makes any saveDraft already waiting on draftMutex skip
     * its write, and storageBusy blocks new saves until the reload finishes.
     */
    fun clearAllDrafts() {
        if (busy || draftsBusy || storageBusy || correctionBusy) return
        storageBusy = true
        draftGeneration++
        viewModelScope.launch {
            draftMutex.withLock {
                try {
                    try {
                        withContext(Dispatchers.IO) { clearDrafts() }
                        message = "已清空全部草稿和应用内原图副本，相册、预设和风格保留"
                    } catch (t: Exception) {
                        if (t is CancellationException) throw t
                        message = "草稿清理未完成：${t.message}"
                    }
                } finally {
                    // The editor is reset and the draft list reloaded even when clearing failed.
                    imagePath = null
                    fileName = ""
                    preview = null
                    draftThumb = null
                    assisted = null
                    correctionSuggestion = null
                    params = EditParams()
                    histogram = null
                    selectedMaskIndex = 0
                    gestureBaseline = null
                    undoStack.clear()
                    redoStack.clear()
                    updateHistoryFlags()
                    // Drafts and usage are reloaded together after the reset. If this fails,
                    // storageUsage becomes null and storageBusy is still cleared just below.
                    try {
                        val (loadedDrafts, usage) = withContext(Dispatchers.IO) { listDraftsAndUsage() }
                        publishDrafts(loadedDrafts)
                        storageUsage = usage
                    } catch (t: Exception) {
                        if (t is CancellationException) throw t
                        storageUsage = null
                        message = "草稿清理后读取失败：${t.message}，请重试清理或重新打开"
                    }
                    storageBusy = false
                }
            }
        }
    }

    /**
     * Replaces all editing parameters while preserving assisted-edit context when only
     * a local control changes.
     */
    fun updateParams(newParams: EditParams, commitNow: Boolean = false) {
        // For example, changing only a mask's exposure leaves both signatures equal and keeps
        // assisted. Moving global exposure from 0 to 0.2 makes them differ, so assisted becomes
        // null and preset, style and correction context are dropped.
        val previousSignature = params.copy(
            masks = emptyList(),
            retouch = Retouch(),
            geometry = Geometry(),
        )
        val nextSignature = newParams.copy(
            masks = emptyList(),
            retouch = Retouch(),
            geometry = Geometry(),
        )
        // Assisted context survives only when the edit touches masks, retouch, geometry or local
        // adjustments alone. Any change to the remaining parameters drops it, because the
        // signatures compare with those three fields reset.
        val keepAssisted = nextSignature == previousSignature
        updateState(EditorState(newParams, if (keepAssisted) assisted else null), commitNow)
    }

    /**
     * An identical state is ignored, so no empty undo step or save occurs.
     */
    internal fun updateState(next: EditorState, commitNow: Boolean = false) {
        val current = currentState()
        if (next == current) return
        // commitGesture first turns an open gesture into its own undo step, so dragging a slider
        // and then tapping a committed action yields two undo entries. The second currentState()
        // is read after that commit.
        if (commitNow) {
            commitGesture()
            pushUndo(currentState())
            restoreState(next)
            saveDraft()
        } else {
            // Only the first uncommitted update of a gesture records the baseline, so a long drag
            // later becomes one undo step back to where it started.
            if (gestureBaseline == null) gestureBaseline = current
            restoreState(next)
        }
    }

    /**
     * Out-of-range indices are ignored, leaving the current selection in place.
     */
    fun selectMask(index: Int) {
        if (index in params.masks.indices) selectedMaskIndex = index
    }

    /**
     * Commits first so that a drag on the previous face becomes its own undo step before the
     * selection moves.
     */
    fun selectFace(index: Int) {
        commitGesture()
        if (index in params.retouch.faces.indices) selectedFaceIndex = index
    }

    /**
     * Stores only the selected face's settings. retouchPreference is updated after the write
     * succeeds, so a failed save keeps the previous preference.
     */
    fun saveRetouchPreference() {
        val source = selectedFace?.settings ?: return
        if (retouchPreferenceBusy) return
        commitGesture()
        retouchPreferenceBusy = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { saveRetouchPreference(source) }
                retouchPreference = source
                message = "已保存此脸的修图强度，下次可一键应用；不保存五官坐标"
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                message = "修图偏好保存失败：${error.message}"
            } finally {
                retouchPreferenceBusy = false
            }
        }
    }

    fun applyRetouchPreference() {
        val source = retouchPreference ?: return
        // Keeps the face region, replaces its settings with the stored preference, and commits as
        // one undo step.
        updateSelectedFace(commitNow = true) { it.copy(it.region, source, true) }
    }

    /**
     * Does nothing when no face is selected. Otherwise the selected entry is replaced in a copied
     * list and passed through updateParams.
     */
    fun updateSelectedFace(commitNow: Boolean = false, change: (FaceRetouch) -> FaceRetouch) {
        val current = selectedFace ?: return
        val faces = params.retouch.faces.toMutableList()
        faces[selectedFaceIndex] = change(current)
        updateParams(params.copy(retouch = params.retouch.copy(faces = faces)), commitNow)
    }

    fun addManualFace() {
        if (preview == null || faceDetectBusy) return
        // The count check uses Retouch.MAX_FACES, while the message text is fixed.
        if (params.retouch.faces.size >= Retouch.MAX_FACES) {
            message = "最多支持 3 张人脸，请先删除一个定位"
            return
        }
        updateParams(
            params.copy(retouch = params.retouch.copy(faces = params.retouch.faces + FaceRetouch())),
            commitNow = true,
        )
        // updateParams has already replaced params synchronously, so lastIndex points at the new
        // face.
        selectedFaceIndex = params.retouch.faces.lastIndex
        analytics.record("retouch_face_add", mapOf("faces" to params.retouch.faces.size))
        message = "已添加人脸定位，请用位置、宽高和角度对齐五官"
    }

    fun deleteSelectedFace() {
        if (selectedFace == null) return
        val current = params
        // After the commit, restoreState clamps the selection; deleting index 2 of 3 faces leaves
        // index 1 selected.
        val remaining = current.retouch.faces.filterIndexed { index, _ -> index != selectedFaceIndex }
        updateParams(current.copy(retouch = current.retouch.copy(faces = remaining)), commitNow = true)
    }

    fun detectFaces() {
        val source = preview ?: return
        if (faceDetectBusy || busy || storageBusy) return
        commitGesture()
        faceDetectBusy = true
        viewModelScope.launch {
            try {
                // Detection runs on Dispatchers.Default with the preview captured at call time.
                val regions = withContext(Dispatchers.Default) { locateFaces(source) }
                // The preview may have been replaced while detection was running.
                if (preview !== source) return@launch
                if (regions.isEmpty()) {
                    message = "未识别到人脸，可手动添加定位；已有修图保留"
                    return@launch
                }
                // Commits again, because the user may have started a gesture while detection was
                // running.
                commitGesture()
                // Settings carry over by index and only regions are replaced. With 3 existing
                // faces and 2 detected, faces 0 and 1 keep their settings with new regions and
                // face 2 is removed.
                val mergedFaces = regions.mapIndexed { index, region ->
                    val previous = params.retouch.faces.getOrNull(index) ?: FaceRetouch()
                    previous.copy(region = region)
                }
                updateParams(
                    params.copy(retouch = params.retouch.copy(faces = mergedFaces)),
                    commitNow = true,
                )
                analytics.record("retouch_detect", mapOf("faces" to mergedFaces.size))
                selectedFaceIndex = 0
                message = "已在本机识别 ${mergedFaces.size} 张人脸，可检查定位后调整"
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                message = "人脸识别失败，可重试或手动添加：${error.message}"
            } finally {
                faceDetectBusy = false
            }
        }
    }

    /**
     * Returns without an undo step when block produces an equal mask or no mask is selected.
     */
    fun updateSelectedMask(commitNow: Boolean = false, block: (LocalMask) -> LocalMask) {
        val index = selectedMaskIndex
        val current = params.masks.getOrNull(index) ?: return
        val updated = block(current)
        if (updated == current) return
        val masks = params.masks.toMutableList()
        masks[index] = updated
        updateParams(params.copy(masks = masks), commitNow)
    }

    fun addMask(kind: MaskKind = MaskKind.Brush) {
        val source = preview ?: return
        if (params.masks.size >= EditParams.MAX_MASKS) {
            message = "最多 4 个蒙版，请先删除一个"
            return
        }
        // The shape gets the preview's aspect ratio; a 4000×3000 preview passes 4000/3000 ≈ 1.333.
        val mask = LocalMask(
            MaskShape.create(kind, source.width.toFloat() / source.height),
        )
        val next = params.masks + mask
        updateParams(params.copy(masks = next), commitNow = true)
        selectedMaskIndex = next.lastIndex
        analytics.record("mask_add", mapOf("kind" to kind.name.lowercase(), "count" to next.size))
    }


  /**
   * Any new committed change clears the redo stack, so history never branches.
   */
  private fun pushUndo(previous: EditorState) {
    undoStack.addLast(previous)
    if (undoStack.size > MAX_HISTORY) undoStack.removeFirst()
    redoStack.clear()
    updateHistoryFlags()
  }

  fun addSmartMask(target: SmartSegmenter.Target) {
    val preview = preview ?: return
    if (smartMaskBusy || busy || storageBusy) return
    if (params.masks.size >= EditParams.MAX_MASKS) {
      message = "最多 4 个蒙版，请先删除一个后再生成智能选区"
      return
    }
    commitGesture()
    smartMaskBusy = true
    // Existing face regions are captured before launch and passed to the segmenter together with
    // the preview.
    val existingFaces = params.retouch.faces.map { it.region }
    viewModelScope.launch {
      try {
        val mask = withContext(Dispatchers.Default) {
          createSmartMask(preview, target, existingFaces)
        }
        // The image may have changed while the mask was being computed.
        if (this@EditorViewModel.preview !== preview) return@launch
        val nextMasks = params.masks + mask
        updateParams(params.copy(masks = nextMasks), true)
        selectedMaskIndex = nextMasks.lastIndex
        message = "已生成「${target.label}」选区，可直接微调局部曝光、色温与细节"
        analytics.record("smart_mask_add", mapOf("target" to target.name.lowercase()))
      } catch (error: Exception) {
        if (error is CancellationException) throw error
        message = "智能选区生成失败：${error.message}"
      } finally {
        smartMaskBusy = false
      }
    }
  }

  fun exportRecipeCode(title: String = ""): String {
    // Title falls back from the argument to the applied preset's name, then the applied style's
    // name, then a fixed default.
    val exportTitle = title.ifBlank { appliedPreset?.name ?: appliedStyle?.name ?: "暗房配方" }
    return RecipeCode.encode(params, exportTitle)
  }

  fun applyRecipeCode(rawCode: String): Boolean = try {
    // Decoding receives the current params. A decode or update failure returns false and shows the
    // exception's message, or a fixed text when the message is null.
    val recipe = RecipeCode.decode(rawCode, params)
    updateParams(recipe.params, true)
    message = "已导入配方口令「${recipe.title}」"
    true
  } catch (error: Exception) {
    message = error.message ?: "无效的配方口令"
    false
  }

  fun duplicateSelectedMask() {
    val mask = selectedMask ?: return
    if (params.masks.size >= EditParams.MAX_MASKS) {
      message = "最多 4 个蒙版，请先删除一个"
      return
    }
    // The name is cut to 22 characters before the suffix is appended, so a 30-character name
    // becomes 22 + 1 + 2 = 25 characters.
    val clone = mask.copy(name = "${mask.name.ifBlank { "副本" }.take(22)} 副本")
    val nextMasks = params.masks + clone
    updateParams(params.copy(masks = nextMasks), true)
    selectedMaskIndex = nextMasks.lastIndex
    message = "已复制当前蒙版"
  }

  fun replaceSelectedKind(kind: MaskKind) {
    val preview = preview ?: return
    // With no masks, this adds a new mask of that kind instead of replacing one.
    if (params.masks.isEmpty()) { addMask(kind); return }
    // The new shape uses the preview's aspect ratio and the mask is re-enabled, as one committed
    // undo step.
    val shape = MaskShape.create(kind, preview.width.toFloat() / preview.height)
    updateSelectedMask(true) { it.copy(shape = shape, enabled = true) }
  }

  fun deleteSelectedMask() {
    val index = selectedMaskIndex
    if (index !in params.masks.indices) return
    updateParams(params.copy(masks = params.masks.filterIndexed { i, _ -> i != index }), true)
    // The clamp works on the list after deletion. Deleting index 2 of 3 selects 1, and deleting
    // the only mask gives coerceAtMost(-1) = -1 and then coerceAtLeast(0) = 0.
    selectedMaskIndex = index.coerceAtMost(params.masks.lastIndex).coerceAtLeast(0)
  }

  fun clearSelectedShape() {
    val preview = preview ?: return
    // Replaces the shape with a fresh one of the same kind, keeping the mask's other settings.
    updateSelectedMask(true) { mask ->
      mask.copy(
        shape = MaskShape.create(mask.shape.kind, preview.width.toFloat() / preview.height),
      )
    }
  }

  fun cancelGesture() {
    // Restores the baseline without touching either stack, so a cancelled drag leaves no history.
    gestureBaseline?.let { restoreState(it) }
    gestureBaseline = null
  }

  fun commitGesture() {
    val baseline = gestureBaseline ?: return
    gestureBaseline = null
    // A gesture that ends where it began, such as a slider dragged away and back, pushes nothing
    // and does not save.
    if (baseline != currentState()) {
      pushUndo(baseline)
      saveDraft()
    }
    normalizeSelection()
  }

  fun undo() {
    // Committing first makes an unfinished drag undoable, so undo right after a drag reverts that
    // drag.
    commitGesture()
    val previous = undoStack.removeLastOrNull() ?: return
    redoStack.addLast(currentState())
    restoreState(previous)
    updateHistoryFlags()
    saveDraft()
  }

  fun redo() {
    commitGesture()
    val next = redoStack.removeLastOrNull() ?: return
    // Pushes straight onto undoStack instead of through pushUndo, so the redo stack is not cleared
    // and the history limit is not checked here.
    undoStack.addLast(currentState())
    restoreState(next)
    updateHistoryFlags()
    saveDraft()
  }

  fun applyPreset(preset: Preset) {
    val oldCorrection = assisted?.correction ?: EditParams()
    val strength = correctionStrength
    // This removes the old correction as far as the current strength applied it. For example,
    // exposure 0.8 with correction 0.5 at strength 0.6 gives 0.8 − 0.3 = 0.5. Only exposure,
    // temperature and tint are carried over; other fields take EditParams defaults. While a preset
    // or style is applied, params is its rendering, so the photo's own values come from its base.
    val own = assisted?.takeIf { it.preset != null || it.style != null }?.base
    val withoutCorrection = EditParams(
      exposure = own?.exposure ?: (params.exposure - oldCorrection.exposure * strength),
      temperature = own?.temperature ?: (params.temperature - oldCorrection.temperature * strength),
      tint = own?.tint ?: (params.tint - oldCorrection.tint * strength),
    )
    // Reuses the existing assisted data, so correction settings survive. It clears any style and
    // resets presetStrength to 1.
    val next = (assisted ?: AssistedEdit(base = withoutCorrection)).copy(
      base = withoutCorrection,
      style = null,
      preset = preset,
      presetStrength = 1f
    )
    // The preset render is combined with the current masks, retouch, geometry and repairs, so
    // local edits survive the preset change.
    updateState(
      EditorState(
        next.render(params.masks, params.retouch, params.geometry, params.repairs),
        next,
      ),
      true,
    )
    // Built-in is decided by id membership in Presets.BUILT_IN.
    val isBuiltIn = Presets.BUILT_IN.any { it.id == preset.id }
    analytics.record("preset_apply", mapOf("builtin" to isBuiltIn))
  }

  fun updatePresetStrength(value: Float) {
    // Uncommitted, so dragging the strength becomes one undo step when commitGesture next runs.
    // Values are clamped to 0..1.
    val current = assisted?.takeIf { it.preset != null } ?: return
    val next = current.copy(presetStrength = value.coerceIn(0f, 1f))
    updateState(
      EditorState(
        next.render(params.masks, params.retouch, params.geometry, params.repairs),
        next,
      ),
    )
  }

  fun clearPreset() {
    val current = assisted ?: return
    if (current.preset == null) return
    // Only the preset is removed. The base, style and correction remain and are rendered again.
    val next = current.copy(preset = null)
    updateState(
      EditorState(
        next.render(params.masks, params.retouch, params.geometry, params.repairs),
        next,
      ),
      true,
    )
  }

    fun refreshPresets() {
        viewModelScope.launch {
            // Loads under presetMutex so a refresh cannot publish a library older than a change
            // being saved.
            presetMutex.withLock {
                try {
                    presetLibrary = withContext(Dispatchers.IO) { presetStore.load() }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    message = "预设库读取失败：${e.message}"
                }
            }
        }
    }

    /**
     * The change is applied to a freshly loaded library, not to presetLibrary, so it acts on what
     * is stored. A require failure inside change surfaces as an IllegalArgumentException and is
     * reported as a save failure.
     */
    private fun changePresets(successMessage: String? = null, change: (PresetLibrary) -> PresetLibrary) {
        viewModelScope.launch {
            presetMutex.withLock {
                presetsBusy = true
                try {
                    // Load, apply the change and persist it off the main thread.
                    val library = withContext(Dispatchers.IO) {
                        val updated = change(presetStore.load())
                        presetStore.save(updated)
                        updated
                    }
                    presetLibrary = library
                    if (successMessage != null) {
                        message = successMessage
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    message = "预设保存失败：${e.message}"
                } finally {
                    presetsBusy = false
                }
            }
        }
    }

    fun savePersonalPreset(name: String, includeExposure: Boolean, includeWhiteBalance: Boolean) {
        if (preview == null) return
        commitGesture()
        // The name is trimmed and cut to 24 characters; an empty result falls back to a default
        // name.
        val safeName = name.trim().take(24).ifEmpty { "我的预设" }
        // Exposure and white balance are kept only when requested; list layers and retouch are cleared.
        val presetParams = params.copy(
            exposure = if (includeExposure) params.exposure else 0f,
            temperature = if (includeWhiteBalance) params.temperature else 0f,
            tint = if (includeWhiteBalance) params.tint else 0f,
            hsl = emptyList(),
            retouch = Retouch(),
            masks = emptyList()
        )
        // Ids get a user_ prefix and a random UUID, so two saves with the same name never collide.
        // New presets go first in the list.
        val preset = Preset(
            "user_${UUID.randomUUID()}",
            safeName,
            "个人调色配方",
            presetParams,
            includeExposure,
            includeWhiteBalance
        )
        changePresets {
            it.copy(presets = listOf(preset) + it.presets)
        }
        analytics.record(
            "preset_save",
            mapOf("include_exposure" to includeExposure, "include_white_balance" to includeWhiteBalance)
        )
    }
    fun togglePresetFavorite(id: String) = changePresets {
        // Fails for ids found in neither the personal nor the built-in presets. Otherwise the id
        // is added to or removed from favorites.
        require(it.presets.any { preset -> preset.id == id } || Presets.BUILT_IN.any { preset -> preset.id == id })
        it.copy(favorites = if (it.favorites.contains(id)) it.favorites - id else it.favorites + id)
    }
    /**
     * Also removes the id from favorites. An unknown id leaves the library unchanged, and the save
     * still runs.
     */
    fun deletePersonalPreset(id: String) = changePresets {
        it.copy(
            presets = it.presets.filterNot { preset -> preset.id == id },
            favorites = it.favorites - id
        )
    }

    fun renamePersonalPreset(id: String, name: String) = changePresets("预设名称已更新") {
        val clean = name.trim()
        // Applies the same 1–24 character limit as the length cut in savePersonalPreset, and
        // rejects control characters.
        require(clean.isNotEmpty() && clean.length <= 24 && clean.none(Char::isISOControl)) {
            "名称需为 1～24 个字符，且不能包含控制字符"
        }
        require(it.presets.any { preset -> preset.id == id }) { "个人预设已不存在，请刷新后重试" }
        it.copy(presets = it.presets.map { preset ->
            if (preset.id == id) preset.copy(name = clean) else preset
        })
    }

    /**
     * Decodes the backup, merges it into the stored library and saves, all on Dispatchers.IO under
     * presetMutex through transferPresets.
     */
    fun importPresets(uri: Uri) = transferPresets {
        val incoming = getApplication<Application>().contentResolver.openInputStream(uri)
            ?.use { input -> PresetTransfer.decode(input) }
            ?: error("无法打开备份文件")
        val merged = PresetTransfer.merge(presetStore.load(), incoming)
        presetStore.save(merged.library)
        merged.library to
            "已导入 ${merged.added} 个预设，跳过 ${merged.skipped} 个重复项；收藏已合并"
    }

    fun exportPresets(uri: Uri, presetId: String?) { transferPresets {
      val library = presetStore.load()
      // With an id, only that preset is exported, and its favorite mark is kept only if it was
      // set. With null, the whole stored library is exported.
      val export = presetId?.let { selected ->
        val preset = library.presets.firstOrNull { it.id == selected } ?: error("个人预设已不存在，无法导出")
        PresetLibrary(listOf(preset), library.favorites.intersect(setOf(selected)))
      } ?: library
      val bytes = PresetTransfer.encode(export)
      // Mode "wt" truncates an existing target before writing. The library returned is the one
      // just loaded, so presetLibrary is refreshed from storage.
      val stream = getApplication<Application>().contentResolver.openOutputStream(uri, "wt") ?: error("无法创建备份文件")
      stream.use {
        it.write(bytes)
      }
      library to if (presetId == null) "已导出 ${export.presets.size} 个个人预设及收藏" else "已导出预设「${export.presets.single().name}」"
    } }
    /**
     * Runs action on Dispatchers.IO under presetMutex and publishes the returned library and
     * message together. Any failure leaves presetLibrary unchanged.
     */
    private fun transferPresets(action: () -> Pair<PresetLibrary, String>) { viewModelScope.launch {
      presetMutex.withLock {
        presetsBusy = true
        try {
          val (library, note) = withContext(Dispatchers.IO) { action() }; presetLibrary = library; message = note
        } catch (error: Exception) { if (error is CancellationException) throw error; message = "预设备份操作失败：${error.message}" } finally { presetsBusy = false }
      }
    } }
    // Clears every adjustment but keeps masks, retouch, geometry and repairs.
    fun resetAll() = updateState(EditorState(EditParams(masks = params.masks, retouch = params.retouch, geometry = params.geometry, repairs = params.repairs)), true)
    /**
     * Reloads the style list on Dispatchers.IO. A failure keeps the previous list and sets a
     * message.
     */
    fun refreshStyles() { viewModelScope.launch { try { styleProfiles = withContext(Dispatchers.IO) { loadStyleList() } } catch (error: Exception) { if (error is CancellationException) throw error; message = "风格读取失败：${error.message}" } } }
    /**
     * Starts only with at least one Uri and no pending portable import. The launched creation is
     * handed the work after stylesBusy is set.
     */
    fun prepareStyle(name: String, uris: List<Uri>) { if (!stylesBusy && uris.isNotEmpty() && pendingPortable == null) { stylesBusy = true; viewModelScope.launch { createStyleFromUris(name, uris) } } }
    fun dismissStyleCreation() { if (!stylesBusy) pendingStyle = null }
    /**
     * After saving, the staged creation is cleared and the list reloaded. On failure pendingStyle
     * stays, so the user can confirm again.
     */
    fun confirmStyleCreation() { val pending = pendingStyle ?: return; if (stylesBusy) return; stylesBusy = true; viewModelScope.launch { try { withContext(Dispatchers.IO) { saveStyleProfile(this@EditorViewModel, pending) }; pendingStyle = null; refreshStyles(); message = "已建立风格「${pending.profile.name}」，保留全部 ${pending.profile.sampleCount} 张可读参考的分析结果"; analytics.record("style_create", mapOf("samples" to pending.profile.sampleCount)) } catch (error: Exception) { if (error is CancellationException) throw error; message = "风格保存失败：${error.message}" } finally { stylesBusy = false } } }
    /**
     * The helper reports success as a Boolean, and the list is reloaded only when it returns true.
     */
    fun deleteStyle(id: String) { if (!stylesBusy) viewModelScope.launch { if (!withContext(Dispatchers.IO) { deleteStyleById(this@EditorViewModel, id) }) { message = "风格删除失败，请重试"; return@launch }; refreshStyles(); analytics.record("style_delete") } }
    /**
     * The name is trimmed before the launched rename receives it.
     */
    fun renameStyle(id: String, name: String) { val trimmed = name.trim(); if (!stylesBusy) { stylesBusy = true; viewModelScope.launch { renameStyleProfile(trimmed, id) } } }

    fun exportPortable(uri: Uri) {
        if (stylesBusy) return
        stylesBusy = true
        viewModelScope.launch {
            try {
                // Encodes the data first and writes it to the Uri in a separate step, both on
                // Dispatchers.IO.
                val bytes = withContext(Dispatchers.IO) { encodePortableData(this@EditorViewModel) }
                withContext(Dispatchers.IO) { writeBackup(this@EditorViewModel, uri, bytes) }
                message = "已导出风格与修图偏好；个人数据包不含照片、人脸坐标或蒙版"
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                message = "个人数据导出失败：${exception.message}"
            } finally {
                stylesBusy = false
            }
        }
    }

    fun importPortable(uri: Uri) {
        if (stylesBusy) return
        stylesBusy = true
        viewModelScope.launch {
            try {
                // Reading only stages the backup in pendingPortable. Nothing is stored until
                // confirmPortableImport.
                val incoming = withContext(Dispatchers.IO) { PortableBackupReader(this@EditorViewModel, uri)() }
                pendingPortable = incoming
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                message = "个人数据导入失败，未改动现有数据：${exception.message}"
            } finally {
                stylesBusy = false
            }
        }
    }

    fun dismissPortableImport() {
        if (!stylesBusy) pendingPortable = null
    }

    fun confirmPortableImport(replacePreference: Boolean) {
        val incoming = pendingPortable ?: return
        // Also waits for retouchPreferenceBusy, since the import may replace the stored retouch
        // preference.
        if (stylesBusy || retouchPreferenceBusy) return
        stylesBusy = true
        viewModelScope.launch {
            try {
                val done = withContext(Dispatchers.IO) {
                    importPortable(incoming, replacePreference)
                }
                // done.second carries the stored styles and retouch preference after the import,
                // and done.first reports the added and skipped counts for the message.
                styleProfiles = done.second.styles
                retouchPreference = done.second.retouch
                pendingPortable = null
                message =
                    "已导入 ${done.first.additions.size} 个风格，跳过 ${done.first.skipped} 个重复项" +
                        if (replacePreference && incoming.retouch != null) "；修图偏好已恢复" else "；原修图偏好保留"
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                message = "个人数据导入失败：${exception.message}"
            } finally {
                stylesBusy = false
            }
        }
    }

    // Applying a style starts from fresh base params and neutral style fixes.
    fun applyStyle(profile: StyleProfile, strength: Float = minOf(profile.analysis?.suggestedStrength ?: styleStrength, 0.8f)) {
        // The default strength is the analysis' suggested strength, or the current style strength,
        // capped at 0.8: a suggestion of 0.95 gives 0.8, and no analysis with a current strength
        // of 0.6 gives 0.6.
        val current = assisted ?: AssistedEdit(EditParams())
        // copy keeps the existing preset and correction fields.
        val next = current.copy(base = EditParams(), style = profile, styleStrength = strength.coerceIn(0f, 1f), styleFixes = StyleFixes())
        updateState(EditorState(next.render(params.masks, params.retouch, params.geometry, params.repairs), next), commitNow = true)
        analytics.record("style_apply", mapOf("strength" to strength.coerceIn(0f, 1f)))
    }

    fun updateStyleStrength(value: Float) {
        // Uncommitted like updatePresetStrength. It does nothing unless a style is applied.
        val current = assisted?.takeIf { it.style != null } ?: return
        val next = current.copy(styleStrength = value.coerceIn(0f, 1f))
        updateState(EditorState(next.render(params.masks, params.retouch, params.geometry, params.repairs), next))
    }

    fun clearStyle() {
        val current = assisted?.takeIf { it.style != null } ?: return
        val next = current.copy(style = null)
        updateState(EditorState(next.render(params.masks, params.retouch, params.geometry, params.repairs), next), commitNow = true)
    }

    fun toggleStyleFix(kind: String) {
        val current = assisted?.takeIf { it.style != null } ?: return
        // Each fix switches between 0 and 1, and any value above 0 counts as on, so 0.5 turns off.
        // Unknown kinds return without a change.
        val fixes = when (kind) {
            "warmth" -> current.styleFixes.copy(warmth = if (current.styleFixes.warmth > 0f) 0f else 1f)
            "gray" -> current.styleFixes.copy(gray = if (current.styleFixes.gray > 0f) 0f else 1f)
            "skin" -> current.styleFixes.copy(skin = if (current.styleFixes.skin > 0f) 0f else 1f)
            else -> return
        }
        val next = current.copy(styleFixes = fixes)
        updateState(EditorState(next.render(params.masks, params.retouch, params.geometry, params.repairs), next), commitNow = true)
    }

    fun resetStyleFixes() {
        // Does nothing when the fixes are already neutral, so no empty undo step is recorded.
        val current = assisted?.takeIf { it.style != null && !it.styleFixes.isNeutral } ?: return
        val next = current.copy(styleFixes = StyleFixes())
        updateState(EditorState(next.render(params.masks, params.retouch, params.geometry, params.repairs), next), commitNow = true)
    }

    fun applyAutoCorrection() {
        val currentPath = imagePath ?: return
        if (correctionBusy || busy || storageBusy) return
        correctionBusy = true

        viewModelScope.launch {
            try {
                // Reuses the cached suggestion when present. Otherwise the path captured at call
                // time is analysed on Dispatchers.Default.
                val suggestion = correctionSuggestion
                    ?: withContext(Dispatchers.Default) { suggestAutoCorrection(currentPath) }
                // Drop the result if another image was opened in the meantime.
                if (imagePath != currentPath) return@launch
                correctionSuggestion = suggestion

                // Without assisted data, the base is built from current params with exposure,
                // temperature and tint set to 0 and masks, retouch and repairs emptied, so the
                // correction replaces the photo's own values.
                val source = assisted ?: AssistedEdit(
                    base = params.copy(
                        exposure = 0f,
                        temperature = 0f,
                        tint = 0f,
                        masks = emptyList(),
                        retouch = Retouch(),
                        repairs = emptyList()
                    )
                )
                // Starts at full correction strength, which updateCorrectionStrength can later
                // scale down.
                val next = source.copy(
                    correction = suggestion,
                    correctionAnalyzed = true,
                    correctionStrength = 1f
                )
                updateState(
                    EditorState(
                        params = next.render(
                            masks = params.masks,
                            retouch = params.retouch,
                            geometry = params.geometry,
                            repairs = params.repairs
                        ),
                        assisted = next
                    ),
                    commitNow = true
                )
                analytics.record("auto_correction")
                message = "已分析原图曝光与白平衡，可独立调整校正强度"
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Log.w(TAG, "auto correction failed", error)
                message = "自动校正失败：${error.message}"
            } finally {
                correctionBusy = false
            }
        }
    }

    fun updateCorrectionStrength(value: Float) {
        // Works only after an analysis has run. It is uncommitted, so a drag becomes one undo
        // step.
        val source = assisted?.takeIf { it.correctionAnalyzed } ?: return
        val next = source.copy(correctionStrength = value.coerceIn(0f, 1f))
        updateState(
            EditorState(
                params = next.render(params.masks, params.retouch, params.geometry, params.repairs),
                assisted = next
            )
        )
    }

    fun refreshLuts() {
        if (lutBusy) return
        lutBusy = true
        viewModelScope.launch {
            try {
                // Reloading the list on Dispatchers.IO replaces lutProfiles only when it succeeds.
                lutProfiles = withContext(Dispatchers.IO) { LutListLoader(this@EditorViewModel)() }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                message = "LUT 列表读取失败：${error.message}"
            } finally {
                lutBusy = false
            }
        }
    }

    fun importLut(uri: Uri) {
        if (lutBusy) return
        lutBusy = true
        viewModelScope.launch {
            try {
                // Reads the display name first, then imports the file under that name, then
                // reloads the list. The new profile is cached and applied, as one committed undo
                // step.
                val name = withContext(Dispatchers.IO) { LutDisplayNameReader(this@EditorViewModel, uri)() }
                val profile = withContext(Dispatchers.IO) { LutFileImporter(this@EditorViewModel, uri, name)() }
                lutProfiles = withContext(Dispatchers.IO) { LutListLoader(this@EditorViewModel)() }
                lutCache[profile.id] = profile
                applyLut(profile)
                message = "已导入 LUT「${profile.title}」· ${profile.size}³"
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                message = "LUT 导入失败：${error.message}"
            } finally {
                lutBusy = false
            }
        }
    }

    fun applyLut(profile: LutProfile, intensity: Float = 1f) {
        // Caching first means that the syncLut call made through updateParams finds this profile
        // without a disk load.
        lutCache[profile.id] = profile
        activeLutData = profile
        updateParams(
            params.copy(
                lut = profile.reference(intensity)
            ),
            commitNow = true
        )
        analytics.record("lut_apply", mapOf("size" to profile.size))
    }

    fun updateLutIntensity(value: Float) {
        // Changes only the intensity and does not commit. At intensity 0, syncLut clears
        // activeLutData; raising it again restores the profile from the cache.
        val current = params.lut ?: return
        updateParams(
            params.copy(
                lut = current.copy(
                    intensity = value.coerceIn(0f, 1f)
                )
            )
        )
    }

    fun removeLut() {
        // Clears activeLutData directly and commits the removal as an undo step.
        activeLutData = null
        updateParams(params.copy(lut = null), commitNow = true)
    }

    /** 删除一个 LUT。如果它正在被应用，先从图片上去掉。 */
    fun deleteLut(profile: LutProfile) {
        // Nothing changes if the helper reports failure. On success the cache entry is dropped and
        // the list reloaded.
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                deleteLutProfile(this@EditorViewModel, profile)
            }
            if (!ok) {
                message = "LUT 删除失败"
                return@launch
            }
            lutCache.remove(profile.id)
            if (params.lut?.id == profile.id) {
                // 正在使用的 LUT 先从图片上去掉。
                removeLut()
            }
            lutProfiles = withContext(Dispatchers.IO) { LutListLoader(this@EditorViewModel)() }
            message = "已删除 LUT「${profile.title}」"
        }
    }

    /**
     * 给整批草稿应用 [profile] 的 LUT（默认强度）后批量导出。
     * 进度通过 [lutBatchProgress] / [lutBatchStage] 暴露给 UI。
     * 取消入口是 [cancelLutBatch]。
     */
    fun batchApplyLutAndExport(profile: LutProfile) {
        if (lutBatchBusy || busy || exportStage != null || storageBusy) return
        // 先提交当前手势，再排队当前草稿。
        commitGesture()

        // The profile is cached before the batch so that applying it to the open image afterwards
        // needs no load.
        lutCache[profile.id] = profile
        // 把当前任务的 LUT 数据写进 activeLutData。
        activeLutData = profile
        lutBatchBusy = true
        lutBatchProgress = 0f
        lutBatchStage = "正在读取草稿"
        lutBatchJob = viewModelScope.launch {
            // Read inside the coroutine, after commitGesture, so the open photo's draft carries
            // its committed params.
            val openPath = imagePath
            try {
                // An entry for the open photo is built only when an image and preview are loaded,
                // and its timestamp is taken now.
                val current = if (openPath != null && preview != null) {
                    Draft(openPath, params, System.currentTimeMillis(), assisted)
                } else null

                // Each draft gets the LUT reference at default intensity, and the rest of its
                // params are kept. Stage text and progress arrive through onStage.
                val outcome = BatchExportRunner.run(
                    context = getApplication(),
                    drafts = drafts,
                    currentPath = openPath.orEmpty(),
                    currentDraft = current,
                    nameSuffix = "LUT ${profile.title}",
                    transform = { draft ->
                        draft.copy(
                            params = draft.params.copy(lut = profile.reference()),
                        )
                    },
                    onStage = { stage, progress ->
                        lutBatchStage = stage
                        lutBatchProgress = progress
                    },
                    onControlChange = { lutBatchControl = it },
                )
                if (!outcome.empty) {
                    // 如果当前源图就是待批量对象，刷一遍 LUT 让用户看见效果
                    if (openPath != null && imagePath == openPath) {
                        applyLut(profile)
                    }
                    message = "批量 LUT 完成：成功 ${outcome.succeeded} 张" +
                        if (outcome.failed > 0) "，失败 ${outcome.failed} 张" else ""
                    analytics.record(
                        "lut_batch",
                        mapOf(
                            "success" to outcome.succeeded,
                            "failed" to outcome.failed,
                            "size" to profile.size,
                        ),
                    )
                } else {
                    message = "没有可批量处理的草稿"
                }
            } catch (e: CancellationException) {
                message = "批量 LUT 已取消，已完成的结果保留"
            } catch (e: Exception) {
                Log.w(TAG, "batch LUT failed", e)
                message = "批量 LUT 失败：${e.message}"
            } finally {
                lutBatchControl = null
                lutBatchBusy = false
                lutBatchStage = ""
            }
        }
    }

    /** 取消正在跑的批量 LUT。 */
    fun cancelLutBatch() {
        // Cancels through the runner's control only. The coroutine ends when the runner stops,
        // unlike onAppBackgrounded, which cancels the job too.
        lutBatchControl?.cancel()
        lutBatchStage = "正在取消批量 LUT…"
    }

    /**
     * Applies [profile] at [strength] to the open photo and the stored drafts
     * and exports them as one batch.
     */
    fun batchApplyStyleAndExport(profile: StyleProfile, strength: Float) {
        // Also refuses while a LUT batch runs, so the two batch jobs do not export at the same
        // time from this entry point.
        if (styleBatchBusy || lutBatchBusy || busy || exportStage != null || storageBusy) return
        commitGesture()
        // The clamped strength is used for every draft, for the preview refresh and for analytics.
        val safeStrength = strength.coerceIn(0f, 1f)
        styleBatchBusy = true
        styleBatchProgress = 0f
        styleBatchStage = "正在读取草稿"
        styleBatchJob = viewModelScope.launch {
            try {
                // Captured after commitGesture(), so the open photo's draft carries current params.
                val openPath = imagePath
                val openPhoto = if (openPath != null && preview != null) {
                    Draft(openPath, params, System.currentTimeMillis(), assisted)
                } else {
                    null
                }
                val outcome = BatchExportRunner.run(
                    context = getApplication(),
                    drafts = drafts,
                    currentPath = openPath.orEmpty(),
                    currentDraft = openPhoto,
                    nameSuffix = "风格 ${profile.name}",
                    transform = { draft ->
                        // The style goes on fresh base params; masks, retouch, geometry
                        // and repairs of the draft are kept.
                        val edit = (draft.assisted ?: AssistedEdit(EditParams())).copy(
                            base = EditParams(),
                            style = profile,
                            styleStrength = safeStrength,
                        )
                        draft.copy(
                            params = edit.render(
                                draft.params.masks,
                                draft.params.retouch,
                                draft.params.geometry,
                                draft.params.repairs,
                            ),
                            assisted = edit,
                        )
                    },
                    onStage = { stage, fraction ->
                        styleBatchStage = stage
                        styleBatchProgress = fraction
                    },
                    onControlChange = { styleBatchControl = it },
                )
                if (outcome.empty) {
                    message = "没有可批量处理的草稿"
                } else {
                    // The on-screen preview follows the batch unless another photo
                    // was opened mid-run.
                    if (openPath != null && imagePath == openPath) {
                        // applyStyle commits its own undo step, so the batch shows up as one step
                        // in the open photo's history.
                        applyStyle(profile, safeStrength)
                    }
                    message = "批量风格完成：成功 ${outcome.succeeded} 张" +
                        if (outcome.failed > 0) "，失败 ${outcome.failed} 张" else ""
                    analytics.record(
                        "style_batch",
                        mapOf(
                            "success" to outcome.succeeded,
                            "failed" to outcome.failed,
                            "strength" to safeStrength,
                        ),
                    )
                }
            } catch (e: CancellationException) {
                // Already-exported results are kept; say so plainly.
                message = "批量风格已取消，已完成的结果保留"
            } catch (e: Exception) {
                Log.w(TAG, "batch style failed", e)
                message = "批量风格失败：${e.message}"
            } finally {
                styleBatchControl = null
                styleBatchBusy = false
                styleBatchStage = ""
            }
        }
    }

    /** Asks the running style batch to cancel. */
    fun cancelStyleBatch() {
        // Like cancelLutBatch, this cancels only through the control.
        styleBatchControl?.cancel()
        styleBatchStage = "正在取消批量风格…"
    }

    private fun syncLut() {
        // A reference with intensity 0 or less counts as no LUT, and any in-flight load is
        // invalidated.
        val ref = params.lut?.takeIf { it.intensity > 0f }
        if (ref == null) {
            lutRequest++                      // invalidate any in-flight load
            activeLutData = null
            return
        }
        // Already showing this LUT, so no lookup is needed.
        if (activeLutData?.id == ref.id) return
        // containsKey distinguishes a cached null (load failed earlier) from an id never tried,
        // and a cached null is applied without retrying.
        if (lutCache.containsKey(ref.id)) {
            activeLutData = lutCache[ref.id]
            return
        }
        // Cache miss: the load runs on Dispatchers.IO, tagged with the new request number.
        val req = ++lutRequest
        viewModelScope.launch {
            val data = withContext(Dispatchers.IO) { loadLut(ref) }
            // The result is cached even when stale, so a later switch back to this LUT needs no
            // reload.
            lutCache[ref.id] = data
            // Dropped if a newer sync ran or params now reference another LUT. A missing file
            // leaves activeLutData null and sets a message.
            if (req != lutRequest || params.lut?.id != ref.id) return@launch
            activeLutData = data
            if (data == null) message = "LUT 文件缺失：${ref.title}，请重新导入"
        }
    }

    /** Keeps the face and mask selection indices within range. */
    private fun normalizeSelection() {
        // With no faces the range is 0..0, so the index becomes 0; with 3 faces it is clamped to
        // 0..2.
        selectedFaceIndex = selectedFaceIndex.coerceIn(0, (params.retouch.faces.size - 1).coerceAtLeast(0))
        val masks = params.masks
        if (masks.isEmpty()) {
            if (selectedMaskIndex != 0) selectedMaskIndex = 0
        } else if (selectedMaskIndex !in masks.indices) {
            // An out-of-range mask selection moves to the last mask instead of the first.
            selectedMaskIndex = masks.lastIndex
        }
    }

    private fun updateHistoryFlags() {
        canUndo = undoStack.isNotEmpty()
        canRedo = redoStack.isNotEmpty()
    }

    fun saveDraft() {
        // Returns during clearAllDrafts and when no image is open. Path, generation, revision,
        // params and assisted data are captured now, before the coroutine waits for the lock.
        if (storageBusy) return
        val path = imagePath ?: return
        val generation = draftGeneration
        val revision = ++draftSaveRevision
        val snapshot = params
        val edit = assisted
        viewModelScope.launch {
            draftMutex.withLock {
                // Skip saves that were superseded while waiting for the lock.
                if (imagePath != path || generation != draftGeneration || revision != draftSaveRevision) return@withLock
                try {
                    // saveDraftAndList writes the snapshot and returns the updated list on
                    // Dispatchers.IO, and the list is then published.
                    val drafts = withContext(Dispatchers.IO) {
                        saveDraftAndList(path, snapshot, edit)
                    }
                    publishDrafts(drafts)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (exception: Exception) {
                    message = "草稿保存失败：${exception.message}"
                }
            }
        }
    }

    // ================= 导出 =================
    fun export(quality: Int = 95, longEdge: Int = 0, nameSuffix: String = "") {
        // Returns when no image is open or another long task runs. The open gesture is committed
        // so the export uses settled params.
        val path = imagePath ?: return
        if (busy || storageBusy) return
        commitGesture()
        busy = true
        exportResult = null
        // Setting the stage immediately marks an export as running, which makes the batch
        // functions refuse and lets onAppBackgrounded act.
        exportStage = ExportStage.Decoding
        exportCancelling = false
        exportBackgrounded = false
        val generation = ++exportGeneration
        val control = ExportControl()
        exportControl = control
        // The params are captured so that edits made during the export do not change what is
        // written.
        val exportParams = params
        viewModelScope.launch {
            val t0 = System.currentTimeMillis()
            try {
                // publishExportStage receives the generation, so stage updates can be tied to this
                // run.
                val result = ExportPipeline.run(
                    getApplication(), path, exportParams, control, quality, longEdge, nameSuffix,
                ) { stage ->
                    publishExportStage(this@EditorViewModel, generation, stage)
                }
                if (generation != exportGeneration) return@launch
                exportResult = result
                val ms = System.currentTimeMillis() - t0
                Log.i(
                    TAG,
                    "export ok ${result.width}x${result.height} downscaled=${result.downscaled} " +
                        "in ${ms}ms uri=${result.uri}",
                )
                analytics.record(
                    "export_ok",
                    mapOf("ms" to ms, "width" to result.width,
                        "height" to result.height, "downscaled" to result.downscaled),
                )
                // A longEdge of 0 means no size was chosen, so a downscaled result is reported as
                // hitting the export size cap instead.
                message = buildString {
                    append("已导出 ${result.width}×${result.height} · ${ms}ms")
                    if (result.downscaled) {
                        append(
                            if (longEdge > 0) "（已按所选尺寸缩小）" else "（超过导出尺寸上限，已缩放）",
                        )
                    }
                }
            } catch (cancelled: ExportCancelledException) {
                if (generation != exportGeneration) return@launch
                val ms = System.currentTimeMillis() - t0
                analytics.record("export_cancel", mapOf("ms" to ms))
                message =
                    if (exportBackgrounded) {
                        "应用进入后台，已取消导出并清理未完成文件；草稿保留"
                    } else {
                        "已取消导出，草稿保留"
                    }
            } catch (e: Throwable) {
                // Coroutine cancellation is rethrown. Other errors are logged and recorded with a
                // category and a class name cut to 48 characters, with a fallback when the name is
                // empty.
                if (e is CancellationException) throw e
                if (generation != exportGeneration) return@launch
                Log.w(TAG, "export failed", e)
                val ms = System.currentTimeMillis() - t0
                analytics.record(
                    "export_fail",
                    mapOf(
                        "category" to errorCategory(e),
                        "error_class" to e.javaClass.simpleName.take(48).ifEmpty { "unknown" },
                        "ms" to ms,
                    ),
                )
                message = "导出失败：${e.message}"
            } finally {
                // Only the latest export may reset the shared export state.
                if (generation == exportGeneration) {
                    exportControl = null
                    exportStage = null
                    exportCancelling = false
                    exportBackgrounded = false
                    busy = false
                }
            }
        }
    }

    fun cancelExport() {
        val control = exportControl ?: return
        // control.cancel() returns a Boolean, and exportCancelling is set only when it returns
        // true.
        if (control.cancel()) exportCancelling = true
    }

    fun onAppBackgrounded() {
        // Each running batch is cancelled through both its control and its job, and its stage text
        // is updated.
        if (lutBatchBusy) {
            lutBatchControl?.cancel()
            lutBatchJob?.cancel()
            lutBatchStage = "应用进入后台，正在取消批量 LUT…"
        }
        if (styleBatchBusy) {
            styleBatchControl?.cancel()
            styleBatchJob?.cancel()
            styleBatchStage = "应用进入后台，正在取消批量风格…"
        }
        if (exportStage == null) return
        // The flag is set before cancelling, so the cancellation branch in export picks the
        // background message.
        exportBackgrounded = true
        if (exportControl?.cancel() == true) exportCancelling = true
    }

    fun dismissExportResult() {
        // Clears only the result. No export state is touched.
        exportResult = null
    }

    /**
     * MediaOutputSpaceException is checked before IOException, so it keeps its own category even
     * if it extends IOException. Anything unmatched becomes "unknown".
     */
    private fun errorCategory(error: Throwable): String = when (error) {
        is OutOfMemoryError -> "oom"
        is SecurityException -> "permission"
        is MediaOutputSpaceException -> "storage_full"
        is IOException -> "io"
        else -> "unknown"
    }

    override fun onCleared() {
        // Invalidate any in-flight export.
        exportGeneration++
        lutBatchControl?.cancel(); lutBatchJob?.cancel()
        styleBatchControl?.cancel(); styleBatchJob?.cancel()
        exportControl?.cancel()
        super.onCleared()
    }
}
