/*
 * Opens a menu by setting its shared expanded state to true.
 */
package com.oblano.color.ui

import androidx.compose.runtime.MutableState

private class PresetShelfOpenMenu(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = true
    }
}
