package com.oblano.color.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.Analytics
import com.oblano.color.model.FaceRetouch
import com.oblano.color.model.LocalMask
import com.oblano.color.model.MaskKind
import com.oblano.color.model.MaskShape
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(
    application: Application,
    private val analytics: Analytics,
) : AndroidViewModel(application) {

    fun saveRetouchPreference() {
        // The settings are captured before launching, so edits made during the IO write are not
        // what gets stored.
        val source = selectedFace?.settings ?: return
        if (retouchPreferenceBusy) return
        commitGesture()
        retouchPreferenceBusy = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { persistRetouchPreference(source) }
                retouchPreference = source
                message = "已保存此脸的修图强度，下次可一键应用；不保存五官坐标"
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of reporting a save
                // failure.
                if (error is CancellationException) throw error
                message = "修图偏好保存失败：${error.message}"
            } finally {
                retouchPreferenceBusy = false
            }
        }
    }

    fun applyRetouchPreference() {
        val source = retouchPreference ?: return
        // Only the saved settings are applied; the face keeps its own region, since no coordinates
        // are stored.
        updateSelectedFace(commitNow = true) { it.copy(it.region, source, true) }
    }

    fun updateSelectedFace(commitNow: Boolean = false, change: (FaceRetouch) -> FaceRetouch) {
        val current = selectedFace ?: return
        val faces = params.retouch.faces.toMutableList()
        faces[selectedFaceIndex] = change(current)
        updateParams(params.copy(retouch = params.retouch.copy(faces = faces)), commitNow)
    }

    fun addManualFace() {
        if (preview == null || faceDetectBusy) return
        // At most 3 faces; further adds only show a message.
        if (params.retouch.faces.size >= 3) {
            message = "最多支持 3 张人脸，请先删除一个定位"
            return
        }
        updateParams(
            params.copy(retouch = params.retouch.copy(faces = params.retouch.faces + FaceRetouch())),
            commitNow = true,
        )
        selectedFaceIndex = params.retouch.faces.lastIndex
        analytics.record("retouch_face_add", mapOf("faces" to params.retouch.faces.size))
        message = "已添加人脸定位，请用位置、宽高和角度对齐五官"
    }

    fun deleteSelectedFace() {
        if (selectedFace == null) return
        val current = params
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
                val regions = withContext(Dispatchers.Default) { detectRegions(source) }
                // The preview may have been replaced while detection was running.
                if (preview !== source) return@launch
                if (regions.isEmpty()) {
                    message = "未识别到人脸，可手动添加定位；已有修图保留"
                    return@launch
                }
                commitGesture()
                // Detected regions replace positions but keep each index's existing settings; the
                // face count becomes the region count. Example: 2 saved faces and 3 regions give
                // the first two their old settings and a default third; 1 region would drop the
                // second face.
                val mergedFaces = regions.mapIndexed { index, region ->
                    val previous = params.retouch.faces.getOrNull(index) ?: FaceRetouch()
                    previous.copy(region = region)
                }
                updateParams(
                    params.copy(retouch = params.retouch.copy(faces = mergedFaces)),
                    commitNow = true,
                )
                analytics.record("retouch_detect", mapOf("faces" to mergedFaces.size))
                // Reset to 0 because the merged list may be shorter than the old selection.
                selectedFaceIndex = 0
                message = "已在本机识别 ${mergedFaces.size} 张人脸，可检查定位后调整"
            } catch (error: Exception) {
                // Cancellation is rethrown rather than shown as a detection failure.
                if (error is CancellationException) throw error
                message = "人脸识别失败，可重试或手动添加：${error.message}"
            } finally {
                faceDetectBusy = false
            }
        }
    }

    fun updateSelectedMask(commitNow: Boolean = false, block: (LocalMask) -> LocalMask) {
        val index = selectedMaskIndex
        val current = params.masks.getOrNull(index) ?: return
        val updated = block(current)
        // An equal result returns early, so a no-op edit never reaches updateParams.
        if (updated == current) return
        val masks = params.masks.toMutableList()
        masks[index] = updated
        updateParams(params.copy(masks = masks), commitNow)
    }

    fun addMask(kind: MaskKind = MaskKind.Brush) {
        val source = preview ?: return
        if (params.masks.size >= 4) {
            message = "最多 4 个蒙版，请先删除一个"
            return
        }
        val mask = LocalMask(
            MaskShape.create(kind, source.width.toFloat() / source.height),
        )
        val next = params.masks + mask
        updateParams(params.copy(masks = next), commitNow = true)
        selectedMaskIndex = next.lastIndex
        analytics.record("mask_add", mapOf("kind" to kind.name.lowercase(), "count" to next.size))
    }

}
