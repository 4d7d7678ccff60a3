/*
 * Toggles the bound preset's favorite flag through the view model, passing only its id.
 */
package com.oblano.color.ui

import com.oblano.color.model.Preset
import com.oblano.color.vm.EditorViewModel

internal class PresetShelfToggleFavorite(private val vm: EditorViewModel, private val preset: Preset) : () -> Unit {
    override fun invoke() {
        vm.togglePresetFavorite(preset.id)
    }
}
