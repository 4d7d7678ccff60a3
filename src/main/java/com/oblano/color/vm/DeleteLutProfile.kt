/*
 * Deletes a LUT profile from the model's store by its id.
 */
package com.oblano.color.vm

import com.oblano.color.model.LutProfile

internal fun deleteLutProfile(
    model: EditorViewModel,
    profile: LutProfile,
): Boolean = model.lutStore.delete(profile.id)
