package com.oblano.color.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.oblano.color.data.CompanionProfile
import com.oblano.color.vm.AiViewModel

// 对话列表的 LazyList 内容构建回调：把捕获的状态与回调转交给 [conversationItems]。
internal class ConversationListContent(
    private val model: AiViewModel,
    private val showWelcome: Boolean,
    private val input: MutableState<String>,
    private val onCreateNewPersona: (() -> Unit)?,
    private val onInput: (String) -> Unit,
    private val viewed: MutableState<String>,
    private val saving: MutableState<String>,
    private val onOpenAvatarDialog: () -> Unit,
    private val onPersonaSelected: ((CompanionProfile?) -> Unit)?
) : Function1<LazyListScope, Unit> {
  override fun invoke(scope: LazyListScope) {
    // Arguments must follow conversationItems' parameter order. input, viewed and saving share a
    // type, so swapping them still compiles but sends text to the wrong state.
    conversationItems(model, showWelcome, input, onCreateNewPersona, onInput, viewed, saving, onOpenAvatarDialog, onPersonaSelected, scope)
  }
}
