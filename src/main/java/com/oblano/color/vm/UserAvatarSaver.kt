/*
 * Saves the cropped bitmap as the user avatar and returns the String that CompanionStore produces.
 */
package com.oblano.color.vm

import android.app.Application
import android.graphics.Bitmap

import com.oblano.color.data.CompanionStore

class UserAvatarSaver(private val viewModel: AiViewModel, private val cropped: Bitmap) {
    fun save(): String = CompanionStore.saveUserAvatarBitmap(viewModel.getApplication<Application>(), cropped)
}
