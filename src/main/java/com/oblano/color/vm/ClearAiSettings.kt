/*
 * Wipes the stored AI settings for the view model's application.
 */
package com.oblano.color.vm

import com.oblano.color.data.AiSettingsStore

/** 清空 AI 设置。 */
internal suspend fun clearAiSettings(model: AiViewModel) {
    AiSettingsStore.clear(model.getApplication())
}
