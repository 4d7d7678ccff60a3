/*
 * No-argument action that stores one attachment's path in the viewed state via setViewed on each
 * invoke.
 */
package com.oblano.color.ui

import androidx.compose.runtime.MutableState
import com.oblano.color.media.AiAttachment

// 把该附件的路径记入 viewed 状态。
internal class ViewAttachmentPath(
  private val attachment: AiAttachment,
  private val viewed: MutableState<String>
) : Function0<Unit> {
  override fun invoke() {
    setViewed(viewed, attachment.path)
  }
}
