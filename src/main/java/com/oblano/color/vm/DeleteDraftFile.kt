/*
 * Deletes a draft by its image path and returns the store's result.
 */
package com.oblano.color.vm

import com.oblano.color.data.Draft

internal fun deleteDraftFile(
    model: EditorViewModel,
    draft: Draft,
): Boolean = model.drafts.delete(draft.imagePath)
