/*
 * Composes the app's root: it holds navigation, announcement, update and support-count state,
 * starts a stats session, runs loaders keyed on a counter and watches the lifecycle through a
 * disposable effect. The current screen is drawn inside a fading AnimatedContent, with export,
 * announcement and update dialogs layered above it. Announcements are filtered against keys
 * dismissed in OperationsStore, so a dismissal persists and the visible list recomputes.
 */
package com.oblano.color.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.oblano.color.data.OperationsStore
import com.oblano.color.media.AppVersionInfo
import com.oblano.color.media.GlobalAnnouncement
import com.oblano.color.vm.EditorViewModel
import com.oblano.color.vm.StatsViewModel
import kotlinx.coroutines.launch

@Composable
private fun AppContent(mode: ThemeMode, onModeChange: (ThemeMode) -> Unit) {
    val context = LocalContext.current
    val vm: EditorViewModel = viewModel()
    val statsVm: StatsViewModel = viewModel()
    // rememberSaveable so the current screen survives activity recreation.
    var screen by rememberSaveable { mutableStateOf("home") }
    var selectedTab by rememberSaveable { mutableStateOf(1) }
    var allAnnouncements by remember { mutableStateOf(emptyList<GlobalAnnouncement>()) }
    // Read from OperationsStore on first composition and re-read after each dismissal, so this set
    // mirrors the stored one.
    var dismissedAnnKeys by remember { mutableStateOf(OperationsStore.dismissedAnnouncements(context)) }
    var activeAnnouncementDialog by remember { mutableStateOf<GlobalAnnouncement?>(null) }
    var showAnnouncementDialog by remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<AppVersionInfo?>(null) }
    var showUpdateDialog by remember { mutableStateOf(false) }
    var unreadSupportCount by remember { mutableStateOf(0) }
    var supportCountKey by remember { mutableStateOf(0) }

    // Recomputed only when the list or the dismissed set changes; three announcements with one
    // dismissed key leave two.
    val visibleAnnouncements = remember(allAnnouncements, dismissedAnnKeys) {
        allAnnouncements.filterNot { it.dismissKey in dismissedAnnKeys }
    }

    // Start the stats session once.
    LaunchedEffect(Unit) {
        statsVm.ensureSession()
    }

    // Reloads announcements, update info and the unread support count whenever the key changes.
    LaunchedEffect(supportCountKey) {
        launch { showAnnouncementsIfNew(context, allAnnouncements, dismissedAnnKeys, activeAnnouncementDialog, showAnnouncementDialog) }
        launch { checkForUpdate(context, updateInfo, showUpdateDialog) }
        launch { loadUnreadSupportCount(context, unreadSupportCount) }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and the view model, so the observer is disposed and registered
    // again only when one of them changes; observeLifecycle's result serves as the effect's
    // dispose result.
    DisposableEffect(lifecycleOwner, vm) {
        observeLifecycle(lifecycleOwner, vm, supportCountKey)
    }

    // The fade-in lasts 220 ms with FastOutSlowInEasing and the fade-out 120 ms, so the old screen
    // is gone before the new one is fully shown.
    AnimatedContent(
        targetState = screen,
        transitionSpec = {
            fadeIn(animationSpec = tween(220, easing = FastOutSlowInEasing)) togetherWith
                fadeOut(animationSpec = tween(120))
        },
        label = "ScreenNavigation",
    ) { activeScreen ->
        AppScreens(vm, mode, onModeChange, visibleAnnouncements, context, screen, selectedTab, statsVm, unreadSupportCount, activeAnnouncementDialog, showAnnouncementDialog, dismissedAnnKeys, updateInfo, showUpdateDialog, supportCountKey)
    }

    // The progress dialog wins while an export stage is set; the result dialog shows only once the
    // stage is null and a result exists.
    if (vm.exportStage != null) {
        ExportProgressDialog(vm)
    } else vm.exportResult?.let {
        ExportResultDialog(it, onDismiss = vm::dismissExportResult)
    }

    // Receives the full list rather than the filtered one; each dismissal stores the key and
    // reloads the set, which drops it from visibleAnnouncements.
    if (showAnnouncementDialog && allAnnouncements.isNotEmpty()) {
        GlobalAnnouncementDialog(
            announcements = allAnnouncements,
            primaryAnnouncement = activeAnnouncementDialog,
            onDismiss = { showAnnouncementDialog = false },
            onDismissAnnouncement = { ann ->
                OperationsStore.dismissAnnouncement(context, ann.dismissKey)
                dismissedAnnKeys = OperationsStore.dismissedAnnouncements(context)
            },
        )
    }

    // Copied to a local so the null check smart-casts, which a delegated state property does not
    // allow.
    val ui = updateInfo
    if (showUpdateDialog && ui != null) {
        AppUpdateDialog(
            info = ui,
            onDismiss = { showUpdateDialog = false },
            onUpdate = { openUpdate(context, ui, showUpdateDialog) },
        )
    }
}
