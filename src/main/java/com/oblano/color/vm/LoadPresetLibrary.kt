package com.oblano.color.vm

import com.oblano.color.data.PresetLibrary

/** 预设库加载。 */
private suspend fun EditorViewModel.loadPresetLibrary(): PresetLibrary = presetStore.load()
