/*
 * String callback that overwrites the viewed state with each text it receives.
 */
package com.oblano.color.ui

import androidx.compose.runtime.MutableState

// 把传入的文字记入 viewed 状态。
internal class ViewedTextSetter(
  private val viewed: MutableState<String>
) : Function1<String, Unit> {
  override fun invoke(text: String) {
    setViewed(viewed, text)
  }
}
