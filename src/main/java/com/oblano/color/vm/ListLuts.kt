/*
 * Returns the LUT profiles listed by the model's LUT store.
 */
package com.oblano.color.vm

import com.oblano.color.model.LutProfile

internal fun listLuts(model: EditorViewModel): List<LutProfile> = model.lutStore.list()
