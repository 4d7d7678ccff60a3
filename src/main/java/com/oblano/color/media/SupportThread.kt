package com.oblano.color.media

/**
 * 支持会话：访问令牌、会话 id 与消息列表。
 */
data class SupportThread(
    val token: String,
    val threadId: String,
    val messages: List<SupportMessage>,
)
