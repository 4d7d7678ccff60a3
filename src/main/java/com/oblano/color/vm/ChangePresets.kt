/*
 * Loads presets, applies the change, then saves and returns the new library.
 */
package com.oblano.color.vm

import com.oblano.color.data.PresetLibrary

suspend fun EditorViewModel.changePresets(change: (PresetLibrary) -> PresetLibrary): PresetLibrary =
    change(presetStore.load()).also(presetStore::save)
