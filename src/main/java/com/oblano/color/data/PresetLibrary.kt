/*
 * Immutable list of presets plus favorites, both empty by default.
 */
package com.oblano.color.data

import com.oblano.color.model.Preset

data class PresetLibrary(
    val presets: List<Preset> = emptyList(),
    val favorites: Set<String> = emptySet(),
)
