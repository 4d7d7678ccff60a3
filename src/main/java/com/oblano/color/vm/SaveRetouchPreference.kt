/*
 * Stores the given retouch settings in the view model's retouch preferences.
 */
package com.oblano.color.vm

import com.oblano.color.model.BeautySettings

internal suspend fun EditorViewModel.saveRetouchPreference(settings: BeautySettings) {
    retouchPreferences.save(settings)
}
