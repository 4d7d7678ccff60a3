/*
 * Writes the given AiConfig to AiSettingsStore using the view model's application context.
 */
package com.oblano.color.vm

import com.oblano.color.data.AiConfig
import com.oblano.color.data.AiSettingsStore

/** 持久化 AI 配置。 */
internal class ConfigWriter(private val model: AiViewModel, private val next: AiConfig) {
    operator fun invoke() {
        AiSettingsStore.save(model.getApplication(), next)
    }
}
