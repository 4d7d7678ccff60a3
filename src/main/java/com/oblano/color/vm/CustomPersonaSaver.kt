/*
 * Saves the persona profile list, then the view model's active persona id, which is read when run
 * is called rather than when the saver is built.
 */
package com.oblano.color.vm

import android.app.Application

import com.oblano.color.data.CompanionProfile
import com.oblano.color.data.CompanionStore

class CustomPersonaSaver(private val viewModel: AiViewModel, private val nextList: List<CompanionProfile>) {
    fun run() { CompanionStore.saveProfiles(viewModel.getApplication<Application>(), nextList); CompanionStore.saveActivePersonaId(viewModel.getApplication<Application>(), viewModel.activePersonaId) }
}
