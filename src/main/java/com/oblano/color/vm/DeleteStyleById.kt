/*
 * Removes a style by id and passes back the style store's result.
 */
package com.oblano.color.vm

internal fun deleteStyleById(
    model: EditorViewModel,
    id: String,
): Boolean = model.styleStore.delete(id)
