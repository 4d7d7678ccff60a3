package com.oblano.color.vm

import com.oblano.color.model.BeautySettings

/** Read the saved retouch preferences. */
suspend fun EditorViewModel.loadRetouchPreferences(): BeautySettings? =
    retouchPreferences.load()
