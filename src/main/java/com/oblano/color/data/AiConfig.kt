/*
 * Holds the chat and image model endpoints plus the image size, reasoning effort and
 * developer-image options, each with a default.
 */
package com.oblano.color.data

data class AiConfig(
    val chat: ModelEndpoint = ModelEndpoint(),
    val image: ModelEndpoint = ModelEndpoint(),
    val imageSize: String = "1024x1024",
    val reasoningEffort: String = "",
    val useDeveloperImage: Boolean = false,
)
