package com.oblano.color.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblano.color.vm.AiViewModel

/**
 * 显示玩法标题的欢迎块 item：在欢迎块中选中的文字写入输入框状态。
 */
internal class StudioWelcomeItem(
  private val model: AiViewModel,
  private val inputState: MutableState<String>) {
  @Composable
  fun LazyItemScope.Content() {
    // Keyed on inputState so recompositions reuse one lambda and a new state rebuilds it. The
    // new-persona action is not shown with the lead, so it gets a no-op.
    val onInput: (String) -> Unit = remember(inputState) { { setInput(inputState, it) } }
    StudioEmptyWelcome(showWelcomeLead = true, model = model, onInput = onInput, onCreatePersona = {})
  }
}
