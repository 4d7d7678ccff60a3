/*
 * Clears the stored user avatar through CompanionStore, using the view model's application
 * context.
 */
package com.oblano.color.vm

import android.app.Application

import com.oblano.color.data.CompanionStore

class UserAvatarReset(private val viewModel: AiViewModel) {
    fun run() { CompanionStore.clearUserAvatar(viewModel.getApplication<Application>()) }
}
