/*
 * Renders the confirm button for renaming a style. It is enabled only for a non-blank name,
 * renames the profile and then clears the renaming state.
 */
package com.oblano.color.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblano.color.model.StyleProfile
import com.oblano.color.vm.EditorViewModel

internal class RenameConfirmButton(
    private val vm: EditorViewModel,
    private val profile: StyleProfile,
    private val renamedName: MutableState<String>,
    private val renaming: MutableState<StyleProfile?>
) {
    @Composable
    operator fun invoke() {
        val enabled = renamedName.value.isNotBlank()
        val onClick: () -> Unit = remember(vm, profile) {
            {
                // The name is read when clicked, so the latest typed text is used even though the
                // lambda is remembered per profile.
                vm.renameStyle(profile.id, renamedName.value)
                renaming.value = null
            }
        }
        TextButton(onClick = onClick, enabled = enabled) {
            Text("确定")
        }
    }
}
