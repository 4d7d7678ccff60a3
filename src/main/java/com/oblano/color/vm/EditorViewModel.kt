package com.oblano.color.vm

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.Analytics
import com.oblano.color.data.Draft
import com.oblano.color.data.DraftStorage
import com.oblano.color.data.DraftStorageUsage
import com.oblano.color.data.DraftStore
import com.oblano.color.data.ImageStore
import com.oblano.color.data.LutStore
import com.oblano.color.data.PresetLibrary
import com.oblano.color.data.PresetStore
import com.oblano.color.data.RetouchPreferenceStore
import com.oblano.color.data.StyleStore
import com.oblano.color.engine.ExportControl
import com.oblano.color.engine.ExportPipeline
import com.oblano.color.engine.ExportStage
import com.oblano.color.model.AssistedEdit
import com.oblano.color.model.BeautySettings
import com.oblano.color.model.EditParams
import com.oblano.color.model.EditorState
import com.oblano.color.model.LutProfile
import com.oblano.color.model.Preset
import com.oblano.color.model.StyleProfile
import com.oblano.color.util.GallerySaver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Editor, draft, preset, style, LUT and export state are kept as Compose state so the UI observes
 * changes. Most setters are private, so writes go through this class.
 */
class EditorViewModel(application: Application) : AndroidViewModel(application) {

    internal val images = ImageStore(application)

    // ---- 草稿 / 导出恢复 ----
    internal val drafts = DraftStore(application)
    internal val draftStorage = DraftStorage(application)
    internal val analytics = Analytics.get(application)
    var storageUsage: DraftStorageUsage? by mutableStateOf(null)
        private set
    var storageBusy: Boolean by mutableStateOf(false)
        private set
    var storageLoading: Boolean by mutableStateOf(false)
        private set
    internal val styleStore = StyleStore(application)
    internal val presetStore = PresetStore(application)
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
    private var draftsBusy: Boolean by mutableStateOf(false)

    var retouchPreference: BeautySettings? by mutableStateOf(null)
        private set

    var retouchPreferenceBusy: Boolean by mutableStateOf(false)
        private set

    var presetLibrary: PresetLibrary by mutableStateOf(PresetLibrary())
        private set

    var presetsBusy: Boolean by mutableStateOf(false)
        private set

    // ---- 当前编辑状态 ----
    var imagePath: String? by mutableStateOf(null)
        private set
    var fileName: String by mutableStateOf("")
        private set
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
     * These are plain fields rather than Compose state, so writing them triggers no recomposition.
     */
    private var exportControl: ExportControl? = null
    private var exportBackgrounded = false
    var exportResult: ExportPipeline.Result? by mutableStateOf(null)
        private set
    /** 导出代次。 */
    internal var exportGeneration = 0L
    /** 启动时的中断导出检查进行中，初始为 true。 */
    var exportRecoveryBusy: Boolean by mutableStateOf(true)
        private set

    /** 一次性提示。 */
    var message: String? by mutableStateOf(null)

    private var draftGeneration: Long = 0L

    /** 草稿保存修订号。 */
    private var draftSaveRevision: Long = 0L

    // ---- 撤销 / 重做 ----
    /** 手势开始前的编辑状态快照。 */
    private var gestureBaseline: EditorState? = null

    /** 自动矫正的建议参数。 */
    private var correctionSuggestion: EditParams? = null
    /**
     * This is null whenever assisted is null. In the same case presetStrength falls back to 1.
     */
    val appliedPreset: Preset?
        get() = assisted?.preset
    /** 当前预设的应用强度；未应用预设时为 1。 */
    val presetStrength: Float get() = assisted?.presetStrength ?: 1f
    var canUndo: Boolean by mutableStateOf(false)
        private set
    var canRedo: Boolean by mutableStateOf(false)
        private set

    companion object {
        /** 撤销/重做栈上限。 */
        private const val MAX_HISTORY = 50
        /** 自动样片分析用降采样边长。 */
        private const val STYLE_SAMPLE_DIMENSION = 512
        private const val TAG = "OblaNo"
    }

    // ---- 直方图 ----
    var histogram: IntArray? by mutableStateOf(null)
        private set

    // ---- 区域遮罩：当前选中的调色槽位 ----
    var selectedMaskIndex: Int by mutableStateOf(0)

    // ---- 局部美颜：当前选中的检测人脸索引 ----
    var selectedFaceIndex: Int by mutableStateOf(0)

    // ---- 人脸检测 ----
    private var faceDetectBusy: Boolean by mutableStateOf(false)

    // ---- 人物抠图（Magic Select ML）----
    private var smartMaskBusy: Boolean by mutableStateOf(false)

    // ---- 自动样片风格模仿 ----
    /** 已保存样片风格配置。 */
    var styleProfiles: List<StyleProfile> by mutableStateOf(emptyList())
        private set
    var stylesBusy: Boolean by mutableStateOf(false)
        private set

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
    var lutBatchProgress: Float by mutableStateOf(0f)
        private set
    var lutBatchStage: String by mutableStateOf("")
        private set
    private var lutBatchJob: kotlinx.coroutines.Job? = null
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
    private var styleBatchJob: Job? = null
    private var styleBatchControl: ExportControl? = null

    /** 当前应用的 LUT 数据。 */
    var activeLutData: LutProfile? by mutableStateOf(null)

    /** LUT id -> 已解析 LUT 缓存。 */
    private val lutCache: MutableMap<String, LutProfile> = mutableMapOf()

    var pendingPortable: Preset? by mutableStateOf(null)
        private set

    var pendingStyle: StyleProfile? by mutableStateOf(null)
        private set

    /** AI 辅助编辑方案。 */
    var assisted: AssistedEdit? by mutableStateOf(null)
        private set
    /** 矫正调用进行中。 */
    var correctionBusy: Boolean by mutableStateOf(false)
        private set
    /** AI 调色调用进行中。 */
    var aiGradingBusy: Boolean by mutableStateOf(false)
        private set

    /** AI 调色应用摘要；非 null 表示已应用。 */
    var aiGradingSummary: String? by mutableStateOf(null)
        private set

    /**
     * Both stacks are ordinary fields held in memory, so they are dropped together with the
     * ViewModel.
     */
    private val undoStack = ArrayDeque<EditorState>()
    private val redoStack = ArrayDeque<EditorState>()
    internal val draftMutex = Mutex()

    init {
        // 启动时清理中断的导出；草稿保留，重新导出时重试
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // The scan runs on the IO dispatcher. Its failed and removed counts choose the
                    // notice below.
                    GallerySaver.recoverInterruptedExports(application)
                }
                // A nonzero failed count wins: if some exports failed and others were removed,
                // only the failure notice is shown. Nothing is written to message while busy is
                // true.
                if (result.failed > 0 && !busy) {
                    message = "有 ${result.failed} 个未完成导出无法清理，重新导出时会重试；草稿保留"
                } else if (result.removed > 0 && !busy) {
                    message = "已清理 ${result.removed} 个中断导出，草稿保留，可重新导出"
                }
            } catch (e: Exception) {
                // Catching Exception would also catch coroutine cancellation, so it is rethrown to
                // let viewModelScope cancel this job when the ViewModel is cleared.
                if (e is CancellationException) throw e
                if (!busy) {
                    message = "中断导出检查失败，重新导出时会重试；草稿保留"
                }
            } finally {
                // This runs on success, failure and cancellation alike, so the startup check never
                // leaves exportRecoveryBusy stuck at true.
                exportRecoveryBusy = false
            }
        }
        // These are called right after the recovery job is launched and do not wait for it to
        // finish.
        refreshDraft()
        refreshStyles()
        refreshPresets()
        viewModelScope.launch {
            try {
                retouchPreference = withContext(Dispatchers.IO) { retouchPreferences.load() }
            } catch (e: Exception) {
                // Same rethrow as above. On failure retouchPreference stays null. Unlike the
                // export check, this notice is set even while busy.
                if (e is CancellationException) throw e
                message = "修图偏好读取失败，可重新保存：${e.message}"
            }
        }
    }

}
