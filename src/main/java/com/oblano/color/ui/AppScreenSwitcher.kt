/*
 * Picks one composable screen from a route key and connects each screen's callbacks to navigation
 * and view-model refresh calls. AppScreenSwitcher holds the editor view model, the theme settings, the
 * announcements and a set of MutableState holders. Its delegated vars read and write those
 * holders. The invoke operator runs inside an AnimatedContentScope with the target key. Each
 * branch installs a BackHandler that does the same work as its on-screen back callback, and any
 * unmatched key opens the editor.
 */
package com.oblano.color.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.oblano.color.data.OperationsStore
import com.oblano.color.media.AppVersionInfo
import com.oblano.color.media.GlobalAnnouncement
import com.oblano.color.vm.AiViewModel
import com.oblano.color.vm.EditorViewModel
import com.oblano.color.vm.StatsViewModel
import com.oblano.color.vm.SupportViewModel

// The screen switcher's state, shared with AppContent; the vars write through to the app-level states.
internal class AppScreenSwitcher(
    val vm: EditorViewModel,
    val themeMode: ThemeMode,
    val onThemeMode: (ThemeMode) -> Unit,
    val visibleAnnouncements: List<GlobalAnnouncement>,
    val context: Context,
    screenState: MutableState<String>,
    aiInitialTabState: MutableState<Int>,
    val statsVm: StatsViewModel,
    unreadSupportCountState: MutableState<Int>,
    activeAnnouncementDialogState: MutableState<GlobalAnnouncement?>,
    showAnnouncementDialogState: MutableState<Boolean>,
    dismissedAnnKeysState: MutableState<Set<String>>,
    updateInfoState: MutableState<AppVersionInfo?>,
    showUpdateDialogState: MutableState<Boolean>,
    refreshKeyState: MutableState<Int>,
) {
    /**
     * screen holds the route key that invoke matches, and assigning it is how every callback here
     * navigates; for example, screen = "styles" leads to StyleScreen.
     */
    var screen by screenState
    /**
     * aiInitialTab is always set just before switching to "ai" (1 or 2 from home, 3 from settings)
     * and passed to AiScreen.
     */
    var aiInitialTab by aiInitialTabState
    /**
     * unreadSupportCount is passed to the home and settings screens and reset to 0 whenever the
     * support screen is left.
     */
    var unreadSupportCount by unreadSupportCountState
    var activeAnnouncementDialog by activeAnnouncementDialogState
    var showAnnouncementDialog by showAnnouncementDialogState
    /**
     * dismissedAnnKeys is reloaded from OperationsStore after each dismissal rather than edited in
     * place.
     */
    var dismissedAnnKeys by dismissedAnnKeysState
    /**
     * updateInfo and showUpdateDialog are only assigned together, in the settings callback, info
     * first.
     */
    var updateInfo by updateInfoState
    var showUpdateDialog by showUpdateDialogState
    /**
     * refreshKey only ever increases, by one each time the support screen is left.
     */
    var refreshKey by refreshKeyState
}

/**
 * The scope parameter is not read in the body.
 */
@Composable
internal operator fun AppScreenSwitcher.invoke(scope: AnimatedContentScope, targetScreen: String) {
    // Several transitions carry refresh calls. Styles, drafts and storage refresh their data on
    // the way in. On the way back, styles refreshes styles, while drafts and storage both call
    // refreshDraft. Leaving the editor saves the draft before refreshDraft runs. Settings derives
    // its AI flag from the chat configuration or useDeveloperImage of the AiViewModel it gets from
    // viewModel().
    when (targetScreen) {
                    "home" -> HomeScreen(vm, themeMode, onThemeMode, visibleAnnouncements, unreadSupportCount, {
                        // The announcement is stored before the flag is raised, so the dialog has
                        // something to show.
                        activeAnnouncementDialog = it; showAnnouncementDialog = true
                    }, {
                        // The dismissKey is persisted first, so the reload on the next line
                        // includes it.
                        OperationsStore.dismissAnnouncement(context, it.dismissKey)
                        dismissedAnnKeys = OperationsStore.dismissedAnnouncements(context)
                    }, { screen = "gallery" }, { vm.refreshStyles(); screen = "styles" }, { vm.refreshDraft(); screen = "drafts" }, { vm.refreshStorageUsage(); screen = "storage" }, { aiInitialTab = 1; screen = "ai" }, { aiInitialTab = 2; screen = "ai" }, { screen = "support" }, { screen = "settings" }, { draft -> vm.restoreDraft(draft); screen = "editor" })
                    "gallery" -> { BackHandler { screen = "home" }; GalleryScreen({ screen = "home" }, { vm.importImage(it); screen = "editor" }) }
                    "styles" -> { BackHandler { screen = "home"; vm.refreshStyles() }; StyleScreen(vm) { screen = "home"; vm.refreshStyles() } }
                    "drafts" -> { BackHandler { screen = "home"; vm.refreshDraft() }; DraftScreen(vm, onBack = { screen = "home"; vm.refreshDraft() }, onOpen = { draft -> vm.restoreDraft(draft); screen = "editor" }) }
                    "storage" -> { BackHandler { screen = "home"; vm.refreshDraft() }; StorageScreen(vm) { screen = "home"; vm.refreshDraft() } }
                    "ai" -> { BackHandler { screen = "home" }; AiScreen(viewModel<AiViewModel>(), { screen = "home" }, aiInitialTab, { vm.importLocalFile(it); screen = "editor" }, { screen = "support" }) }
                    "stats" -> { BackHandler { screen = "home" }; StatsScreen(statsVm) { screen = "home" } }
                    "support" -> { BackHandler { unreadSupportCount = 0; screen = "home"; refreshKey++ }; SupportScreen(viewModel<SupportViewModel>()) { unreadSupportCount = 0; screen = "home"; refreshKey++ } }
                    "settings" -> { BackHandler { screen = "home" }; val settingsAiVm: AiViewModel = viewModel<AiViewModel>(); SettingsScreen(themeMode, onThemeMode, settingsAiVm.config.chat.isConfigured || settingsAiVm.config.useDeveloperImage, unreadSupportCount, { screen = "home" }, { aiInitialTab = 3; screen = "ai" }, { statsVm.refresh(); screen = "stats" }, { vm.refreshStorageUsage(); screen = "storage" }, { screen = "support" }) { info -> updateInfo = info; showUpdateDialog = true } }
                    else -> { BackHandler { vm.saveDraft(); screen = "home"; vm.refreshDraft() }; EditorScreen(vm) { vm.saveDraft(); screen = "home"; vm.refreshDraft() } }
                }
}
