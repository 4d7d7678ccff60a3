/*
 * Saves the cropped avatar bitmap for one persona id and returns the String that CompanionStore
 * gives back.
 */
package com.oblano.color.vm

import android.app.Application
import android.graphics.Bitmap

import com.oblano.color.data.CompanionStore

class PersonaAvatarSaver(private val viewModel: AiViewModel, private val personaId: String, private val cropped: Bitmap) {
    fun save(): String = CompanionStore.savePersonaAvatarBitmap(viewModel.getApplication<Application>(), personaId, cropped)
}
