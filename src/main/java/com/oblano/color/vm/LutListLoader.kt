/*
 * Returns the saved LUT profiles straight from the model's LUT store.
 */
package com.oblano.color.vm

import com.oblano.color.model.LutProfile

internal class LutListLoader(private val model: EditorViewModel) {
    suspend operator fun invoke(): List<LutProfile> = model.lutStore.list()
}
