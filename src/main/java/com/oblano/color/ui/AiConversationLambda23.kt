package com.oblano.color.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.oblano.color.data.CompanionProfile
import com.oblano.color.vm.AiViewModel

// 对话列表的 LazyList 内容构建回调：把捕获的状态与回调转交给 [lazyListContent]。
internal class AiConversationLambda23(
    private val model: AiViewModel,
    private val showWelcome: Boolean,
    private val state: MutableState<String>,
    private val onCreateNewPersona: (() -> Unit)?,
    private val onInput: (String) -> Unit,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val onOpenAvatarDialog: () -> Unit,
    private val onOpenPersonaCreator: ((CompanionProfile?) -> Unit)?
) : Function1<LazyListScope, Unit> {
  override fun invoke(scope: LazyListScope) {
    // Arguments must follow lazyListContent's parameter order. state, state1 and state2 share a
    // type, so swapping them still compiles but sends text to the wrong state.
    lazyListContent(model, showWelcome, state, onCreateNewPersona, onInput, state1, state2, onOpenAvatarDialog, onOpenPersonaCreator, scope)
  }
}
