/*
 * Renders the dialog's confirm button, chosen by mode. Mode 0 saves a custom persona from the
 * edited fields, and any other mode clones a persona from a pasted chat transcript. All inputs are
 * caller-owned hoisted state, read when clicked.
 */
package com.oblano.color.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.oblano.color.data.CompanionProfile
import com.oblano.color.vm.AiViewModel

@Composable
internal fun PersonaCreatorDialogBody(
    vm: AiViewModel,
    editingProfile: CompanionProfile?,
    title: MutableState<String>,
    subtitle: MutableState<String>,
    systemPrompt: MutableState<String>,
    avatarStyle: MutableState<String>,
    onDismiss: () -> Unit,
    chatTranscript: MutableState<String>,
    speakerName: MutableState<String>,
    mode: MutableIntState,
) {
    if (mode.intValue == 0) {
        // Passes editingProfile's id, or null when creating a new persona, then closes the dialog
        // right after the save call.
        TextButton(
            onClick = {
                vm.saveCustomPersona(
                    editingProfile?.id,
                    title.value,
                    subtitle.value,
                    systemPrompt.value,
                    avatarStyle.value,
                )
                onDismiss()
            },
            enabled = title.value.isNotBlank() || systemPrompt.value.isNotBlank(),
        ) { Text("保存") }
    } else {
        // onDismiss goes to the view model instead of being called here, so closing is left to the
        // clone flow. The button stays disabled while cloningBusy, or until the trimmed transcript
        // has 20 characters.
        TextButton(
            onClick = {
                vm.clonePersonaFromChatLog(
                    chatTranscript.value,
                    speakerName.value,
                    avatarStyle.value,
                    onDismiss,
                )
            },
            enabled = !vm.cloningBusy && chatTranscript.value.trim().length >= 20,
        ) { Text(if (vm.cloningBusy) "生成中…" else "一键克隆人格") }
    }
}
