package com.oblano.color.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.oblano.color.data.CompanionProfile
import com.oblano.color.vm.AiViewModel

/**
 * 不显示玩法标题的欢迎块 item：选中的文字直接发送；刷新时优先调用 [onCreateNewPersona]，
 * 否则以 null 调用 [onOpenPersonaCreator]。
 */
internal class NewPersonaWelcomeItem(
  private val model: AiViewModel,
  private val onCreateNewPersona: (() -> Unit)?,
  private val onOpenPersonaCreator: ((CompanionProfile?) -> Unit)?) {
  @Composable
  fun LazyItemScope.Content() {
    // Picked text is sent at once instead of filling the input box.
    val onSend: (String) -> Unit = remember(model) { { prompt -> model.send(prompt) } }
    val onCreate: () -> Unit = remember(onCreateNewPersona, onOpenPersonaCreator) {
      {
        // onCreateNewPersona wins when both are set. If neither is set, refresh does nothing.
        if (onCreateNewPersona != null) onCreateNewPersona()
        else onOpenPersonaCreator?.invoke(null)
      }
    }
    StudioEmptyWelcome(showWelcomeLead = false, model = model, onInput = onSend, onRefresh = onCreate)
  }
}
