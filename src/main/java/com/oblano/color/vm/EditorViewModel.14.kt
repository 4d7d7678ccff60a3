package com.oblano.color.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.oblano.color.engine.ExportControl
import kotlinx.coroutines.Job

class EditorViewModel(
    app: Application,
) : AndroidViewModel(app) {
    private var exportControl: ExportControl? = null
    /**
     * Only ever incremented, including on clear.
     */
    private var exportGeneration: Long = 0
    private var styleBatchJob: Job? = null
    private var styleBatchControl: ExportControl? = null
    private var lutBatchJob: Job? = null
    private var lutBatchControl: ExportControl? = null

    override fun onCleared() {
        // Invalidate any in-flight export.
        exportGeneration++
        lutBatchControl?.cancel(); lutBatchJob?.cancel()
        // Each batch holds both a control and a job, and both get cancelled; null ones, like
        // batches never started, are skipped.
        styleBatchControl?.cancel(); styleBatchJob?.cancel()
        exportControl?.cancel()
        super.onCleared()
    }

    companion object
}
