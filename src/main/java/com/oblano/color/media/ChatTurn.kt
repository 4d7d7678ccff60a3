/*
 * One chat message: a role, its text and any attached files, none by default.
 */
package com.oblano.color.media

data class ChatTurn(
    val role: String,
    val content: String,
    val attachments: List<AiAttachment> = emptyList(),
)
