/*
 * Saves a draft snapshot, then returns the whole draft list as read after that save.
 */
package com.oblano.color.vm

import com.oblano.color.data.Draft
import com.oblano.color.model.AssistedEdit
import com.oblano.color.model.EditParams

/** 保存草稿后重新读取列表。 */
internal suspend fun EditorViewModel.saveDraftAndList(
    path: String,
    snapshot: EditParams,
    assistedSnapshot: AssistedEdit?,
): List<Draft> {
    // A false result throws before the list is read.
    if (!drafts.save(path, snapshot, assistedSnapshot)) {
        throw IllegalStateException("草稿保存失败")
    }
    return drafts.list()
}
