/*
 * Wraps a string callback as a no-argument action that passes one record's file path.
 */
package com.oblano.color.ui

import com.oblano.color.data.AiImageRecord

// 以该记录的文件路径调用回调。
internal class RecordPathCallback(
  private val callback: (String) -> Unit,
  private val record: AiImageRecord
) : Function0<Unit> {
  override fun invoke() {
    callback(record.file.path)
  }
}
