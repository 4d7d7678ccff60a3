package com.oblano.color.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.oblano.color.data.CompanionProfile
import com.oblano.color.vm.AiViewModel

/**
 * 不显示玩法标题的欢迎块 item：选中的文字直接发送；点「新建人格」时优先调用 [onCreateNewPersona]，
 * 否则以 null 调用 [onPersonaSelected]。
 */
internal class NewPersonaWelcomeItem(
  private val model: AiViewModel,
  private val onCreateNewPersona: (() -> Unit)?,
  private val onPersonaSelected: ((CompanionProfile?) -> Unit)?) {
  @Composable
  fun LazyItemScope.Content() {
    // Picked text is sent at once instead of filling the input box.
    val onSend: (String) -> Unit = remember(model) { { prompt -> model.send(prompt) } }
    val onCreate: () -> Unit = remember(onCreateNewPersona, onPersonaSelected) {
      {
        // onCreateNewPersona wins when both are set. If neither is set, the action does nothing.
        if (onCreateNewPersona != null) onCreateNewPersona()
        else onPersonaSelected?.invoke(null)
      }
    }
    StudioEmptyWelcome(showWelcomeLead = false, model = model, onInput = onSend, onCreatePersona = onCreate)
  }
}
