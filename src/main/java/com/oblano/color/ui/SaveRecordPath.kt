/*
 * No-argument action that stores one record's file path in the saving state via setSaving on each
 * invoke.
 */
package com.oblano.color.ui

import androidx.compose.runtime.MutableState
import com.oblano.color.data.AiImageRecord

// 把该记录的文件路径记入 saving 状态。
internal class SaveRecordPath(
  private val record: AiImageRecord,
  private val saving: MutableState<String>
) : Function0<Unit> {
  override fun invoke() {
    setSaving(saving, record.file.path)
  }
}
