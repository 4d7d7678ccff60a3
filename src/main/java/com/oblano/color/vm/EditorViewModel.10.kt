package com.oblano.color.vm

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.analytics.Analytics
import com.oblano.color.model.AssistedEdit
import com.oblano.color.model.EditParams
import com.oblano.color.model.EditorState
import com.oblano.color.model.LutProfile
import com.oblano.color.model.Retouch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application, private val analytics: Analytics) : AndroidViewModel(application) {

    private val lutCache = mutableMapOf<String, LutProfile>()

    private var correctionSuggestion: EditParams? = null

    fun applyAutoCorrection() {
        val currentPath = imagePath ?: return
        // Only one correction runs at a time, and none while another busy flag is set; finally
        // clears the flag even after an early return or an error.
        if (correctionBusy || busy || storageBusy) return
        correctionBusy = true

        viewModelScope.launch {
            try {
                // A stored suggestion is reused, so the analysis runs only when none has been kept
                // yet.
                val suggestion = correctionSuggestion
                    ?: withContext(Dispatchers.Default) { analyzeCorrection(currentPath) }
                // Drop the result if another image was opened in the meantime.
                if (imagePath != currentPath) return@launch
                correctionSuggestion = suggestion

                // Without an assisted edit, the base starts from the current params with exposure,
                // temperature and tint zeroed and the local edits cleared. Masks, retouch,
                // geometry and repairs are supplied again from params at render.
                val source = assisted ?: AssistedEdit(
                    params = params.copy(
                        exposure = 0f,
                        temperature = 0f,
                        tint = 0f,
                        masks = emptyList(),
                        retouch = Retouch(),
                        repairs = emptyList()
                    )
                )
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
                // Cancellation must propagate so a cleared scope stops the coroutine instead of
                // showing it as a correction failure.
                if (error is CancellationException) throw error
                Log.w("OblaNo", "auto correction failed", error)
                message = "自动校正失败：${error.message}"
            } finally {
                correctionBusy = false
            }
        }
    }

    fun updateCorrectionStrength(value: Float) {
        // Ignored until a correction has been analyzed.
        val source = assisted?.takeIf { it.correctionAnalyzed } ?: return
        // Clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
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
                lutProfiles = withContext(Dispatchers.IO) { scanLutProfiles() }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                message = "LUT 列表读取失败：${error.message}"
            } finally {
                lutBusy = false
            }
        }
    }

    fun importLut(uri: Uri) {
        // lutBusy is shared with refreshLuts, so an import and a rescan never overlap.
        if (lutBusy) return
        lutBusy = true
        viewModelScope.launch {
            try {
                val name = withContext(Dispatchers.IO) { queryDisplayName(uri) }
                val profile = withContext(Dispatchers.IO) { readProfile(uri, name) }
                lutProfiles = withContext(Dispatchers.IO) { scanLutProfiles() }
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
        // Does nothing when no LUT is applied; the level is clamped to 0..1.
        val current = params.lut ?: return
        updateParams(
            params.copy(
                lut = current.copy(
                    level = value.coerceIn(0f, 1f)
                )
            )
        )
    }

    fun removeLut() {
        activeLutData = null
        updateParams(params.copy(lut = null), commitNow = true)
    }

}
