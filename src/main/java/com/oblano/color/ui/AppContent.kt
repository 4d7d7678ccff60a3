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
internal fun AppContent(mode: ThemeMode, onModeChange: (ThemeMode) -> Unit) {
    val context = LocalContext.current
    val vm: EditorViewModel = viewModel()
    val statsVm: StatsViewModel = viewModel()
    // rememberSaveable so the current screen survives activity recreation.
    val screenState = rememberSaveable { mutableStateOf("home") }
    var screen by screenState
    val aiInitialTabState = rememberSaveable { mutableStateOf(1) }
    val allAnnouncementsState = remember { mutableStateOf(emptyList<GlobalAnnouncement>()) }
    var allAnnouncements by allAnnouncementsState
    // Read from OperationsStore on first composition and re-read after each dismissal, so this set
    // mirrors the stored one.
    val dismissedAnnKeysState = remember { mutableStateOf(OperationsStore.dismissedAnnouncements(context)) }
    var dismissedAnnKeys by dismissedAnnKeysState
    val activeAnnouncementDialogState = remember { mutableStateOf<GlobalAnnouncement?>(null) }
    var activeAnnouncementDialog by activeAnnouncementDialogState
    val showAnnouncementDialogState = remember { mutableStateOf(false) }
    var showAnnouncementDialog by showAnnouncementDialogState
    val updateInfoState = remember { mutableStateOf<AppVersionInfo?>(null) }
    var updateInfo by updateInfoState
    val showUpdateDialogState = remember { mutableStateOf(false) }
    var showUpdateDialog by showUpdateDialogState
    val unreadSupportCountState = remember { mutableStateOf(0) }
    val refreshKeyState = remember { mutableStateOf(0) }
    var refreshKey by refreshKeyState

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
    LaunchedEffect(refreshKey) {
        launch { loadAnnouncements(context, allAnnouncementsState, dismissedAnnKeysState, activeAnnouncementDialogState, showAnnouncementDialogState) }
        launch { checkAppUpdate(context, updateInfoState, showUpdateDialogState) }
        launch { loadUnreadSupportCount(context, unreadSupportCountState) }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and the view model, so the observer is disposed and registered
    // again only when one of them changes; observeLifecycle's result serves as the effect's
    // dispose result.
    DisposableEffect(lifecycleOwner, vm) {
        observeLifecycle(lifecycleOwner, vm, refreshKeyState)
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
        AppScreenSwitcher(vm, mode, onModeChange, visibleAnnouncements, context, screenState, aiInitialTabState, statsVm, unreadSupportCountState, activeAnnouncementDialogState, showAnnouncementDialogState, dismissedAnnKeysState, updateInfoState, showUpdateDialogState, refreshKeyState)(this, activeScreen)
    }

    // The progress dialog wins while an export stage is set; the result dialog shows only once the
    // stage is null and a result exists.
    if (vm.exportStage != null) {
        ExportProgressDialog(vm)
    } else vm.exportResult?.let {
        ExportResultDialog(it, onDismiss = vm::dismissExportResult)
    }

    // Receives the filtered list, so dismissed announcements stay out; each dismissal stores the
    // key and reloads the set, which drops it from visibleAnnouncements.
    if (showAnnouncementDialog && visibleAnnouncements.isNotEmpty()) {
        GlobalAnnouncementDialog(
            announcements = visibleAnnouncements,
            announcement = activeAnnouncementDialog,
            onDismiss = { showAnnouncementDialog = false },
            onDismissPermanent = { ann ->
                OperationsStore.dismissAnnouncement(context, ann.dismissKey)
                dismissedAnnKeys = OperationsStore.dismissedAnnouncements(context)
            },
        )
    }

    // Copied to a local so the null check smart-casts, which a delegated state property does not
    // allow.
    val info = updateInfo
    if (showUpdateDialog && info != null) {
        AppUpdateDialog(
            info = info,
            onDismiss = { showUpdateDialog = false },
            onSkip = {
                OperationsStore.skipVersionKey(context, info.skipKey)
                showUpdateDialog = false
            },
        )
    }
}
