/*
 * Callback taking one string and writing it, unchanged, into the shared viewed state through
 * setViewed.
 */
package com.oblano.color.ui

import androidx.compose.runtime.MutableState

// 把传入的文字记入 viewed 状态。
internal class ViewedPromptSetter(
  private val viewed: MutableState<String>
) : Function1<String, Unit> {
  override fun invoke(text: String) {
    setViewed(viewed, text)
  }
}
