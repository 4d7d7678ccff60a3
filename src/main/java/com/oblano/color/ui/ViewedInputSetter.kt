/*
 * One-argument callback that forwards each given text unchanged into the viewed state via
 * setViewed.
 */
package com.oblano.color.ui

import androidx.compose.runtime.MutableState

// 把传入的文字记入 viewed 状态。
internal class ViewedInputSetter(
  private val viewed: MutableState<String>
) : Function1<String, Unit> {
  override fun invoke(text: String) {
    setViewed(viewed, text)
  }
}
