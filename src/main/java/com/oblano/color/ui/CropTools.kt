/*
 * Holds the crop aspect ratio and its label as Compose state.
 */
package com.oblano.color.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CropTools {

    var ratio by mutableFloatStateOf(0f)

    var ratioLabel by mutableStateOf("自由")

    /**
     * Resets both together, pairing the zero ratio with its matching label.
     */
    fun resetRatio() {
        ratio = 0f
        ratioLabel = "自由"
    }
}
