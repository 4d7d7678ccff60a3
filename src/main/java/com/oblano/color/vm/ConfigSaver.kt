/*
 * Persists the new AiConfig through AiSettingsStore, using the view model's application context.
 */
package com.oblano.color.vm

import android.app.Application

import com.oblano.color.data.AiConfig
import com.oblano.color.data.AiSettingsStore

class ConfigSaver(private val viewModel: AiViewModel, private val next: AiConfig) {
    fun run() { AiSettingsStore.save(viewModel.getApplication<Application>(), next) }
}
