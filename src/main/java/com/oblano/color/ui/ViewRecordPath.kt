/*
 * No-argument action that writes one record's file path into the viewed state through setViewed
 * whenever invoked.
 */
package com.oblano.color.ui

import androidx.compose.runtime.MutableState
import com.oblano.color.data.AiImageRecord

// 把该记录的文件路径记入 viewed 状态。
internal class ViewRecordPath(
  private val record: AiImageRecord,
  private val viewed: MutableState<String>
) : Function0<Unit> {
  override fun invoke() {
    setViewed(viewed, record.file.path)
  }
}
