/*
 * Turns a key function that takes an index and a turn into one that takes only the index.
 */
package com.oblano.color.ui

import com.oblano.color.media.ChatTurn

/** 把按 (下标, 条目) 取键的函数包装成按下标取键。 */
class ChatTurnKey(
    private val key: (Int, ChatTurn) -> Any,
    private val items: List<ChatTurn>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
