/*
 * Fetches the endpoint's model list, saves it on the IO dispatcher, then exposes it as the chat or
 * image model list.
 */
package com.oblano.color.vm

import com.oblano.color.data.ModelEndpoint
import com.oblano.color.media.AiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 拉取端点的可用模型列表并持久化，再更新到 [AiViewModel.chatModels]/[AiViewModel.imageModels]。
 *
 * @param isImage true=图片配置；false=聊天配置。
 * @return 给用户的状态提示。
 */
internal suspend fun AiViewModel.discover(ep: ModelEndpoint, isImage: Boolean): String {
    // If fetching throws, nothing is saved and the exception reaches the caller.
    val list = AiClient.models(ep)
    withContext(Dispatchers.IO) { saveDiscoveredModels(isImage, list) }
    if (isImage) imageModels = list else chatModels = list
    return "已获取 ${list.size} 个模型，请选择"
}
