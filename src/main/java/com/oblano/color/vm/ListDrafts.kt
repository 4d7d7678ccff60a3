/*
 * Returns the drafts that the model's draft store currently lists.
 */
package com.oblano.color.vm

import com.oblano.color.data.Draft

internal fun listDrafts(model: EditorViewModel): List<Draft> = model.drafts.list()
