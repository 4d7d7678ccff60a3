/*
 * Maps each chat turn index to a Compose content type, separating user turns from every other
 * role.
 */
package com.oblano.color.ui

import com.oblano.color.media.ChatTurn

/** 按角色区分用户与 AI 两类条目，让 Compose 复用对应槽位 */
class ChatTurnContentType(private val items: List<ChatTurn>) : (Int) -> String {
    override fun invoke(index: Int): String = if (items[index].role == "user") "chat_user" else "chat_ai"
}
