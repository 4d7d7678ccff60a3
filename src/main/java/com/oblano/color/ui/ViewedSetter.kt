package com.oblano.color.ui

import androidx.compose.runtime.MutableState

/** 把 [path] 记入 viewed 状态。 */
internal fun setViewed(cell: MutableState<String>, path: String) {
  cell.value = path
}

/** 把 [path] 记入 saving 状态。 */
internal fun setSaving(cell: MutableState<String>, path: String) {
  cell.value = path
}

/**
 * Replaces the whole input text rather than appending to it.
 */
internal fun setInput(cell: MutableState<String>, text: String) {
  cell.value = text
}
