/*
 * Stores this device's support thread token and a read pointer for admin messages in one private
 * SharedPreferences file. The pointer is the highest admin message id seen so far.
 * markAdminMessagesRead only moves it forward, and countUnreadAdminMessages counts admin ids above
 * it, so both assume ids grow. clear removes the token and the pointer together.
 */
package com.oblano.color.data

import android.content.Context
import com.oblano.color.media.SupportMessage

/**
 * 本机私有：当前设备对应的客服会话 token 与 admin 消息已读指针（SharedPreferences 存储）。
 */
object SupportStore {
    private const val FILE = "oblano_support"
    private const val KEY_THREAD_TOKEN = "thread_token"
    private const val KEY_LAST_READ_ADMIN_ID = "last_read_admin_msg_id"

    /**
     * A stored blank token reads as null.
     */
    fun token(context: Context): String? =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_THREAD_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun save(context: Context, token: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_THREAD_TOKEN, token).apply()
    }

    /**
     * Gives 0 when nothing is recorded, so every admin message with a positive id counts as
     * unread.
     */
    fun lastReadAdminMessageId(context: Context): Long =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(KEY_LAST_READ_ADMIN_ID, 0L)

    /** 将 admin 消息中最大的 id 记为已读（仅在大于当前记录时写入）。 */
    fun markAdminMessagesRead(context: Context, messages: List<SupportMessage>) {
        // A list with no admin messages returns here without writing anything.
        val maxAdminId = messages.filter { it.role == "admin" }.maxOfOrNull { it.id } ?: return
        // For example, with a stored pointer of 12 and a maximum of 9, nothing changes.
        if (maxAdminId > lastReadAdminMessageId(context)) {
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_READ_ADMIN_ID, maxAdminId).apply()
        }
    }

    /** 统计 id 严格大于已读指针的 admin 消息数。 */
    fun countUnreadAdminMessages(context: Context, messages: List<SupportMessage>): Int {
        val lastRead = lastReadAdminMessageId(context)
        // For example, with pointer 5 and admin ids 4, 6 and 7, the count is 2.
        return messages.count { it.role == "admin" && it.id > lastRead }
    }

    /** 清除客服会话与已读指针。 */
    fun clear(context: Context) {
        // apply updates the in-memory values at once and writes to disk in the background.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
