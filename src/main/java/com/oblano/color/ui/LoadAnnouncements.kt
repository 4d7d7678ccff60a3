package com.oblano.color.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.oblano.color.data.OperationsStore
import com.oblano.color.media.GlobalAnnouncement
import com.oblano.color.media.OperationsClient

internal suspend fun loadAnnouncements(
    context: Context,
    allAnnouncements: MutableState<List<GlobalAnnouncement>>,
    dismissedAnnKeys: MutableState<Set<String>>,
    activeAnnouncementDialog: MutableState<GlobalAnnouncement?>,
    showAnnouncementDialog: MutableState<Boolean>
) {
    val items = OperationsClient.fetchAnnouncements()
    allAnnouncements.value = items
    val dismissed = OperationsStore.dismissedAnnouncements(context)
    dismissedAnnKeys.value = dismissed
    val urgentPopup = items.firstOrNull {
        it.level == "urgent" &&
            it.dismissKey !in dismissed &&
            !OperationsStore.hasAutoShownUrgent(context, it.dismissKey)
    }
    if (urgentPopup != null) {
        OperationsStore.markAutoShownUrgent(context, urgentPopup.dismissKey)
        activeAnnouncementDialog.value = urgentPopup
        showAnnouncementDialog.value = true
    }
}
