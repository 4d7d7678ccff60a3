/*
 * Renders the button that confirms a portable import, with ImportLabel as its text and the user's
 * replace preference passed along.
 */
package com.oblano.color.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblano.color.vm.EditorViewModel

internal class ImportButton(
    private val vm: EditorViewModel,
    private val replacePreference: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val enabled = !vm.stylesBusy
        // The lambda reads replacePreference.value at click time, so it always sends the latest
        // toggle without being rebuilt.
        val onClick: () -> Unit = remember(vm, replacePreference) {
            { vm.confirmPortableImport(replacePreference.value) }
        }
        TextButton(onClick = onClick, enabled = enabled) {
            with(ImportLabel(vm)) { invoke() }
        }
    }
}
