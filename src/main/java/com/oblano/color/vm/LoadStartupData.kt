/*
 * Reads each piece of saved startup state in turn and bundles it into one LoadedInit for the view
 * model. Nothing is caught here, so a failing store call fails the whole load.
 */
package com.oblano.color.vm

import android.app.Application

import com.oblano.color.data.AiHistoryStore
import com.oblano.color.data.AiSettingsStore
import com.oblano.color.data.CompanionStore

/** 启动时读取初始聊天/生图/设置/女仆/模型列表。 */
internal suspend fun loadStartupData(application: Application): AiViewModel.LoadedInit {
    // This chat list alone decides which attachment files the later prune keeps.
    val chat = AiHistoryStore.loadChat(application)
    val images = AiHistoryStore.loadImages(application)
    val config = AiSettingsStore.load(application)
    val profiles = CompanionStore.loadProfiles(application)
    val active = CompanionStore.loadActivePersonaId(application)
    val companionUserAvatarPath = CompanionStore.loadUserAvatarPath(application)
    // 启动时把没被历史引用的附件文件清掉。
    AiHistoryStore.pruneAttachments(application, chat.flatMap { it.attachments })
    // false loads the chat models and true the image models, matching LoadedInit's argument order.
    val chatModels = AiHistoryStore.loadModels(application, false)
    val imageModels = AiHistoryStore.loadModels(application, true)
    return AiViewModel.LoadedInit(chat, images, config, profiles, active, companionUserAvatarPath, chatModels, imageModels)
}
