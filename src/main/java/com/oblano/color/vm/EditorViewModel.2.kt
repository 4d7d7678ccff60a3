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
import com.oblano.color.data.PortablePreferences
import com.oblano.color.engine.ExportPipeline
import com.oblano.color.engine.Histogram
import com.oblano.color.model.AssistedEdit
import com.oblano.color.model.EditParams
import com.oblano.color.model.EditorState
import com.oblano.color.model.FaceRetouch
import com.oblano.color.model.LocalMask
import com.oblano.color.model.LutProfile
import com.oblano.color.model.StyleFixes
import com.oblano.color.model.StyleProfile
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class EditorViewModel(app: Application) : AndroidViewModel(app) {

    var message by mutableStateOf<String?>(null)
    var hasDraft by mutableStateOf(false)
        private set
    var draftInfo by mutableStateOf<Draft?>(null)
        private set
    var draftThumb by mutableStateOf<Bitmap?>(null)
        private set
    var draftList by mutableStateOf<List<Draft>>(emptyList())
        private set
    var draftsBusy by mutableStateOf(false)
        private set
    var exportResult by mutableStateOf<ExportPipeline.Result?>(null)
        private set
    var exportRecoveryBusy by mutableStateOf(false)
        private set
    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set
    var histogram by mutableStateOf<Histogram?>(null)
        private set
    var selectedMaskIndex by mutableStateOf(0)
        private set
    var selectedFaceIndex by mutableStateOf(0)
        private set
    var faceDetectBusy by mutableStateOf(false)
        private set
    var smartMaskBusy by mutableStateOf(false)
        private set
    var styleProfiles by mutableStateOf<List<StyleProfile>>(emptyList())
        private set
    var stylesBusy by mutableStateOf(false)
        private set
    var lutProfiles by mutableStateOf<List<LutProfile>>(emptyList())
        private set
    var lutBusy by mutableStateOf(false)
        private set
    var lutBatchBusy by mutableStateOf(false)
        private set
    var lutBatchProgress by mutableStateOf(0f)
        private set
    var lutBatchStage by mutableStateOf<String?>(null)
        private set
    var styleBatchBusy by mutableStateOf(false)
        private set
    var styleBatchProgress by mutableStateOf(0f)
        private set
    var styleBatchStage by mutableStateOf<String?>(null)
        private set
    var activeLutData by mutableStateOf<LutProfile?>(null)
        private set
    var pendingPortable by mutableStateOf<PortablePreferences?>(null)
        private set
    var pendingStyle by mutableStateOf<PendingStyleCreation?>(null)
        private set

    var assisted by mutableStateOf<AssistedEdit?>(null)
        private set
    var correctionBusy by mutableStateOf(false)
        private set
    var aiGradingBusy by mutableStateOf(false)
        private set
    var aiGradingSummary by mutableStateOf<String?>(null)
        private set

    private val analytics: Analytics

    private val draftMutex = Mutex()

    /**
     * getOrNull yields null instead of throwing when the index is outside the face list.
     */
    val selectedFace: FaceRetouch? get() = params.retouch.faces.getOrNull(selectedFaceIndex)

    val selectedMask: LocalMask? get() = params.masks.getOrNull(selectedMaskIndex)

    val appliedStyleId: String? get() = assisted?.style?.id
    /**
     * With no assisted edit, style strength falls back to 0.8 while correction strength falls back
     * to 0.
     */
    val styleStrength: Float get() = assisted?.styleStrength ?: 0.8f
    val correctionStrength: Float get() = assisted?.correctionStrength ?: 0f
    val appliedStyle: StyleProfile? get() = assisted?.style
    val appliedStyleFixes: StyleFixes get() = assisted?.styleFixes ?: StyleFixes()

    private fun currentState() = EditorState(params, assisted)

    private fun restoreState(state: EditorState) {
        params = state.params
        assisted = state.assisted
        // Re-clamp the mask and face indices after params change, since the restored lists may be
        // shorter.
        normalizeSelection()
        syncLut()
    }

    fun onHistogram(histogram: Histogram) {
        this.histogram = histogram
    }

    fun refreshDraft() {
        viewModelScope.launch {
            // The mutex serializes refreshes, so two overlapping loads cannot publish their draft
            // lists out of order.
            draftMutex.withLock {
                try {
                    val drafts = withContext(Dispatchers.IO) { loadDrafts() }
                    publishDrafts(drafts)
                } catch (error: Exception) {
                    // Cancellation must propagate so the coroutine actually stops; otherwise a
                    // cancelled load would be shown to the user as a draft read error.
                    if (error is CancellationException) throw error
                    message = "草稿读取失败：${error.message}"
                }
            }
        }
    }

    private fun publishDrafts(drafts: List<Draft>) {
        draftList = drafts
        // The first draft in the list becomes the current one; an empty list clears it and sets
        // hasDraft to false.
        draftInfo = drafts.firstOrNull()
        hasDraft = drafts.isNotEmpty()
    }

    fun importImage(uri: Uri) {
        // Ignore the request while another load or storage operation is running.
        if (busy || storageBusy) return
        // Commit the in-progress gesture and save the current draft before the image is replaced,
        // so pending edits go into the old draft.
        commitGesture()
        saveDraft()
        busy = true
        viewModelScope.launch {
            try {
                val (file, bitmap) = withContext(Dispatchers.IO) { loadImage(uri) }
                // A newly imported image always starts from default EditParams, never from the
                // previous image's settings.
                applyLoadedImage(file.absolutePath, bitmap, EditParams())
                saveDraft()
                analytics.record("editor_open", mapOf("source" to "new"))
            } catch (error: Throwable) {
                Log.w("OblaNo", "import failed", error)
                message = error.message ?: "无法导入这张图片"
            } finally {
                // Runs on success and failure, so a failed import never leaves the editor locked
                // as busy.
                busy = false
            }
        }
    }

    /**
     * 把本地文件路径转为 Uri 后交给 [importImage] 导入编辑器。
     */
    fun importLocalFile(sourcePath: String) {
        importImage(Uri.fromFile(File(sourcePath)))
    }

    /** AI 创作：用已配置的对话模型按自然语言意图为当前预览调色；未配置时提示用户。 */
    fun applyAiColorGrading(intent: String) {
        // Without a preview there is nothing to grade, so this is a silent no-op.
        val bitmap = preview ?: return
        if (aiGradingBusy || busy || storageBusy || correctionBusy) return
        val chat = AiSettingsStore.load(getApplication()).chat
        if (!chat.isConfigured) {
            message = "请先在「AI 创作 → 模型服务」中配置对话模型（Base URL、Key 与模型名）"
            return
        }
        commitGesture()
        aiGradingBusy = true
        // Capture the path and histogram now, so the launched job works with the values from the
        // moment of the request.
        val path = imagePath
        val hist = histogram
        viewModelScope.launch {
            runAiColorGrading(chat, bitmap, intent, hist, path)
        }
    }
}
