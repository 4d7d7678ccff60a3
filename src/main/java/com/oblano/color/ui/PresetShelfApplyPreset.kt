/*
 * Wraps applying one bound preset through the view model as a no-argument callback.
 */
package com.oblano.color.ui

import com.oblano.color.model.Preset
import com.oblano.color.vm.EditorViewModel

internal class PresetShelfApplyPreset(private val vm: EditorViewModel, private val preset: Preset) : () -> Unit {
    override fun invoke() {
        vm.applyPreset(preset)
    }
}
