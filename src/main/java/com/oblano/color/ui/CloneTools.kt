/*
 * Holds clone-tool settings as Compose state, so composables that read them recompose on change.
 */
package com.oblano.color.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.oblano.color.model.MaskPoint

class CloneTools(initialSource: MaskPoint? = null) {

    var source by mutableStateOf(initialSource)

    /**
     * Starts in selecting mode only when no initial source point is given.
     */
    var selecting by mutableStateOf(initialSource == null)

    var navigating by mutableStateOf(false)

    var radius by mutableStateOf(0.025f)

    var hardness by mutableStateOf(0.65f)
}
