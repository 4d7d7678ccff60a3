package com.oblano.color.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblano.color.data.SupportStore
import com.oblano.color.media.SupportClient

internal suspend fun loadUnreadSupportCount(
    context: Context,
    unreadSupportCount: MutableState<Int>
) {
    val token = SupportStore.token(context)
    if (token.isNullOrBlank()) {
        unreadSupportCount.value = 0
        return
    }
    runCatching {
        SupportClient.fetch(token)
    }.onSuccess { thread ->
        unreadSupportCount.value = SupportStore.countUnreadAdminMessages(context, thread.messages)
    }
}
