/*
 * Closes a menu by setting its shared expanded state to false.
 */
package com.oblano.color.ui

import androidx.compose.runtime.MutableState

private class PresetShelfCloseMenu(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
