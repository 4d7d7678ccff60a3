package com.oblano.color.ui

import androidx.compose.runtime.MutableState

/** 把 [path] 记入 viewed 状态。 */
internal fun setViewed(viewed: MutableState<String>, path: String) {
  viewed.value = path
}

/** 把 [path] 记入 saving 状态。 */
internal fun setSaving(saving: MutableState<String>, path: String) {
  saving.value = path
}

/**
 * Replaces the whole input text rather than appending to it.
 */
internal fun setInput(input: MutableState<String>, text: String) {
  input.value = text
}
