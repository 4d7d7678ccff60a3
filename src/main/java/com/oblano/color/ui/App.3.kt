/*
 * Builds the editor's root screen: a bottom bar and tab pager, plus tool screens, result sheets, a
 * save spinner and dialogs layered on top. UI state lives in local Compose state, and dialog
 * requests go through an AppDialogCoordinator whose event stream is collected here. Several
 * triggers feed one counter, contentTickAfterBg: returning to the foreground, finishing the
 * tutorial and each completed save. A single effect turns each change of that counter into
 * model.onAppForegrounded, but only once onboarding is hidden. Global announcements are fetched
 * once, and only one is shown at a time.
 */
package com.oblano.color.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.oblano.color.R
import com.oblano.color.data.FirestoreStore
import com.oblano.color.data.OperationsStore
import com.oblano.color.media.AppVersionInfo
import com.oblano.color.media.GlobalAnnouncement
import com.oblano.color.vm.EditorViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun AppContent(model: EditorViewModel) {
    val context = LocalContext.current
    // activeTab uses plain remember, so it goes back to ADJUST when the activity is recreated. The
    // open tool states below use rememberSaveable, so they survive recreation.
    var activeTab         by remember { mutableStateOf(BottomTab.ADJUST) }
    var activeFxTool      by rememberSaveable { mutableStateOf<FxTool?>(null) }
    var activeRetouchTool by rememberSaveable { mutableStateOf<RetouchTool?>(null) }
    var activeCardioTool  by rememberSaveable { mutableStateOf<CardioTool?>(null) }
    var didInitialHydrate by rememberSaveable { mutableStateOf(false) }
    // This is recomputed from OperationsStore on every recomposition, but it seeds showOnboarding
    // only on the first one. Later code reads it as "this launch started with the tutorial".
    val seedFirstOnboarding = !OperationsStore.onboardingDone(context)
    var showOnboarding    by remember { mutableStateOf(seedFirstOnboarding) }
    var showOpsPanel      by remember { mutableStateOf(false) }
    var announcements     by remember { mutableStateOf(listOf<GlobalAnnouncement>()) }
    var dismissedKeys     by remember { mutableStateOf(setOf<String>()) }
    var activeAnnouncement by remember { mutableStateOf<GlobalAnnouncement?>(null) }
    var showUpdateDialog  by remember { mutableStateOf(false) }
    var versionInfo       by remember { mutableStateOf<AppVersionInfo?>(null) }
    var contentTickAfterBg by remember { mutableStateOf(0) }
    var pendingResumeCheckAfterTutorial by remember { mutableStateOf(false) }
    var resumeObserverRegistered by remember { mutableStateOf(false) }
    // This counter only grows. Each consent decision bumps it, which re-keys the announcement
    // selection effect so it runs again after the consent prompt closes.
    var exifGpsConsentResolves by remember { mutableStateOf(0) }
    // There is one page per BottomTab value, and the first page shown is the ordinal of the
    // current tab.
    val pagerState = rememberPagerState(
        initialPage = activeTab.ordinal,
        pageCount = { BottomTab.values().size },
    )
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val saving by model.saving.collectAsState()
    val notice by model.notice.collectAsState()
    val cropRect by model.cropRect.collectAsState()
    val maskImageVersion by model.maskImageVersion.collectAsState()
    // This is true only when an image is loaded, no crop rectangle is active and the mask version
    // is still 0.
    val canOpenScience = model.bitmap != null && cropRect == null && maskImageVersion == 0L

    // The coordinator is rebuilt, and its event collector restarted, only when the context or the
    // coroutine scope changes.
    val coordinator = remember(context, scope) { AppDialogCoordinator(context, scope) }
    LaunchedEffect(coordinator) {
        // Show events are drawn right away by AppDialogs. Update and onboarding events only flip
        // local state, and the Compose tree below then draws them.
        coordinator.events.collect { action ->
            when (action) {
                is DialogAction.Show ->
                    AppDialogs.show(context, model.colors, action.config)
                is DialogAction.ShowUpdate -> {
                    versionInfo = action.version
                    showUpdateDialog = true
                }
                is DialogAction.ShowOnboarding -> {
                    showOnboarding = true
                }
            }
        }
    }

    // Collect global announcements from Firestore
    LaunchedEffect(Unit) {
        // This runs once per entry into composition. The list is filtered server-side by the
        // signed-in user's email and is not refreshed afterwards.
        val store = FirestoreStore()
        val email = com.oblano.color.media.AuthManager(context).currentUserEmail
        announcements = store.getActiveAnnouncements(email)
    }

    LaunchedEffect(Unit) { model.recoverOrphanChromaKeySessions() }

    // Wraps the update check so the coordinator decides whether to emit ShowUpdate. A fresh
    // UpdateManager is built on every call.
    val checkVersion = {
        coordinator.checkVersionUpdate(
            versionProvider = { UpdateManager(context).checkForUpdate() },
        )
    }

    // on start: refresh now, or defer the refresh until the tutorial ends
    LaunchedEffect(Unit) {
        // Nothing happens on a first-run launch. The tutorial-close effect below drives the first
        // refresh instead.
        if (!seedFirstOnboarding) {
            if (didInitialHydrate) {
                contentTickAfterBg += 1
            } else {
                // While the initial hydrate has not happened, the refresh is parked in this flag.
                // The showOnboarding effect later clears the flag and bumps the tick.
                pendingResumeCheckAfterTutorial = true
            }
        }
    }
    
    LaunchedEffect(showOnboarding) {
        if (!showOnboarding) {
            // The EXIF GPS consent prompt appears only after the tutorial is gone, and only while
            // fine-location permission is not granted.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                coordinator.requestExifGpsConsent(
                    onDecided = { exifGpsConsentResolves += 1 },
                    message = context.getString(R.string.exif_gps_consent_msg),
                )
            }
            if (pendingResumeCheckAfterTutorial) {
                pendingResumeCheckAfterTutorial = false
                contentTickAfterBg += 1
            }
        }
    }

    LaunchedEffect(contentTickAfterBg) {
        // A tick of 0 means nothing has triggered yet. While the tutorial is visible, the refresh
        // is skipped rather than queued.
        if (contentTickAfterBg > 0 && !showOnboarding) {
            model.onAppForegrounded()
        }
    }

    // Solo mostrar el anuncio global cuando no hay onboarding ni otros avisos pendientes
    LaunchedEffect(announcements, dismissedKeys, showOnboarding, model.showSessionResumePrompt, model.sessionConsentPending, exifGpsConsentResolves) {
        // No announcement is shown while the tutorial, a session-resume prompt or session consent
        // is pending. Otherwise the first undismissed one is picked. For example, with [A(key a),
        // B(key b)] and dismissedKeys {a}, B is shown.
        activeAnnouncement = if (showOnboarding || model.showSessionResumePrompt || model.sessionConsentPending) null else announcements.firstOrNull {
            it.dismissalKey !in dismissedKeys
        }
    }

    LaunchedEffect(model, contentTickAfterBg) {
        // Each save event also bumps the tick, so model.onAppForegrounded runs after the save.
        // This effect is keyed on that same tick.
        model.saveEvents.collect { saved ->
            contentTickAfterBg += 1
            // The checkpoint flag picks both the celebration wording and the CELEBRATION variant
            // further down.
            val title = if (saved.crossedCheckpoint) "🎉 ¡Hito de Color Art Studio!" else "✅ Guardado correctamente"
            val message = if (saved.crossedCheckpoint) {
                "Felicitaciones por llegar a tu ${saved.exportCount}ª imagen guardada. Tu historial ya alcanza los ${saved.savedImageCount} registros."
            } else {
                "La obra se guardó correctamente en la Galería del dispositivo."
            }

            val email = com.oblano.color.media.AuthManager(context).currentUserEmail
            // Any failure updating remote stats leaves stats null, and the success dialog is still
            // shown without them.
            val stats = try {
                com.oblano.color.data.FirestoreStore().updateUserStats(
                    email = email,
                    incrementExportCount = 1,
                    incrementSavedImages = 1
                )
            } catch (e: Exception) { null }

            coordinator.show(DialogFactory.save.savedSuccess(
                title = title,
                message = message,
                variant = if (saved.crossedCheckpoint) DialogVariant.CELEBRATION else DialogVariant.SUCCESS,
                stats = stats,
            ))
        }
    }

    // Dispara ciclo de sesion cuando la app va a background y restaura
    // al volver; se observa el lifecycle del Activity via DisposableEffect.
    DisposableEffect(lifecycleOwner) {
        // On ON_STOP the model starts its background session cycle, and on ON_START the tick is
        // bumped. addObserver brings a new observer up to the owner's current state, so an owner
        // that has already started delivers ON_START at registration too.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                model.onAppBackgrounded()
            } else if (event == Lifecycle.Event.ON_START) {
                contentTickAfterBg += 1
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the effect is disposed stops it from calling into the model
        // after this composable leaves. It also handles the case where the lifecycle owner
        // changes.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    SheetBackdrop {
    Scaffold(
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets(0),
        topBar = { },
        bottomBar = {
            Column {
                if (showOnboarding) {
                    // Skipping or finishing the tutorial saves completion before hiding it. The
                    // showOnboarding effect then runs the consent prompt and any deferred refresh.
                    com.oblano.color.ui.components.QuickTutorial(
                        colors = model.colors,
                        modifier = Modifier.padding(bottom = 8.dp),
                        onSkip = { skipped ->
                        com.oblano.color.data.OperationsStore.setOnboardingComplete(context, true)
                        showOnboarding = false
                    })
                }
                // The tutorial sits stacked above the bar in the same bottom slot, so both stay
                // visible together.
                AppBottomBar(
                    activeTab = activeTab,
                    onTabSelected = { activeTab = it },
                )
            }
        },
    ) { padding ->
        BrandBackdrop(modifier = Modifier.padding(padding)) {
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Banner pequeño de notificaciones
                ColorAppBanner(colors = model.colors,                    onOpenOperations = {
                        coordinator.showOperationsSheet(colors = model.colors) { targetTab ->
                            if (targetTab == BottomTab.MANUAL) {
                                // The MANUAL target opens a help topic instead of switching tabs.
                                // Any other target becomes the active tab.
                                coordinator.showHelp(
                                    colors = model.colors,
                                    topic = "lesson_amblyopia",
                                )
                            } else {
                                activeTab = targetTab
                            }
                        }
                    },
                    announcementCount = announcements.count { it.dismissalKey !in dismissedKeys },
                )

                // weight(1f) lets the pager take all the height left between the banner and the
                // bottom padding.
                Box(modifier = Modifier.fillMaxWidth().weight(1f).padding(bottom = 8.dp)) {
                    // Opening a tool only stores it in state, and the matching full-screen overlay
                    // further down then appears. A long press shows that tool's help topic
                    // instead.
                    TabPager(
                        pagerState = pagerState,
                        model = model,
                        selectedTab = activeTab,
                        onTabChanged = { activeTab = it },
                        onOpenFxTool = { activeFxTool = it },
                        onLongPressFxTool = { tool ->
                            coordinator.showHelp(
                                colors = model.colors,
                                topic = FxTool.helpTopicFor(tool),
                            )
                        },
                        onOpenRetouchTool = { activeRetouchTool = it },
                        onLongPressRetouchTool = { tool ->
                            coordinator.showHelp(
                                colors = model.colors,
                                topic = RetouchTool.helpTopicFor(tool),
                            )
                        },
                        onOpenCardioTool = { activeCardioTool = it },
                        onResumeDraft = { id -> TraceFlow.resume(context, scope, model, id) },
                    )
                }
            }

            // The spinner is drawn after the pager, so it covers the content for as long as the
            // model reports a save in progress.
            if (saving) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = model.colors.accentStrong)
                }
            }

            // Apoyo creativo: botón flotante que abre el sheet de regalo.
            if (activeAnnouncement?.dismissalKey != GIFT_ANNOUNCEMENT_KEY) {
            SupportArtFab(
                colors = model.colors,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp),
                onClick = { coordinator.showGiftDialog(model.colors, tag = "manual") },
            )
            }

            // Historial de Operaciones (diálogo)
            if (showOpsPanel) {
                AlertDialog(
                    onDismissRequest = { showOpsPanel = false },
                    confirmButton = {
                        TextButton(onClick = { showOpsPanel = false }) { Text("CERRAR") }
                    },
                    title = { Text("Historial de Operaciones") },
                    text = {
                        com.oblano.color.ui.components.OperationsPanel(
                            entries = com.oblano.color.data.OperationsStore.load(context),
                            onClose = { showOpsPanel = false },
                            onEntryTap = { op ->
                                scope.launch {
                                    // An entry without a String id is ignored.
                                    val entryId = op["id"] as? String ?: return@launch
                                    // A missing type, or a name that is not a Type constant
                                    // (valueOf throws), falls back to NEWS. Entries written by
                                    // onDismissForever carry no timestamp, so they get the current
                                    // time.
                                    val type = try { com.oblano.color.media.GlobalAnnouncement.Type.valueOf((op["type"] as? String) ?: "NEWS") } catch (e:Exception) { com.oblano.color.media.GlobalAnnouncement.Type.NEWS }
                                    val announcement = com.oblano.color.media.GlobalAnnouncement(
                                        id = entryId, type = type, title = op["title"] as? String ?: "", body = op["body"] as? String ?: "", timestamp = op["timestamp"] as? Long ?: System.currentTimeMillis(), active = true
                                    )
                                    // The panel closes first. After a 120 ms wait the coordinator
                                    // shows the announcement in its place.
                                    showOpsPanel = false
                                    delay(120L)
                                    coordinator.showAnnouncement(model.colors, announcement)
                                }
                            }
                        )
                    }
                )
            }

            // Pantalla de la herramienta FX
            activeFxTool?.let { tool ->
                FxScreen(
                    model = model,
                    tool = tool,
                    onClose = { activeFxTool = null },
                    onBackToMenu = { activeFxTool = null },
                    onShowHelp = { topic ->
                        scope.launch {
                            // Help is requested from inside a coroutine on the composable's scope
                            // rather than directly from the callback.
                            coordinator.showHelp(model.colors, topic)
                        }
                    }
                )
            }

            // Both onClose and the retouch screen itself depend only on this state, and clearing
            // it removes the overlay.
            activeRetouchTool?.let { tool ->
                RetouchScreen(
                    model = model,
                    tool = tool,
                    onClose = { activeRetouchTool = null },
                    onShowHelp = { help ->
                        coordinator.showHelp(model.colors, help)
                    },
                )
            }

            // Sheet de resultado por herramienta
            model.resultSheet?.let { spec ->
                ResultSheet(
                    colors = model.colors,
                    spec = spec,
                    onDismiss = { model.dismissResultSheet() },
                )
            }

            // Diálogo de anuncio global
            activeAnnouncement?.let {
                // Plain dismissal only records the key in memory. That moves the selection effect
                // on to the next announcement, but the dismissal is lost when the composable is
                // recreated.
                DialogPopup(colors = model.colors, announcement = it,
                    onDismiss = { dismissedKeys = dismissedKeys + it.dismissalKey },
                    onDismissForever = {
                        val store = FirestoreStore()
                        val email = com.oblano.color.media.AuthManager(context).currentUserEmail
                        // No bloqueante
                        CoroutineScope(Dispatchers.IO).launch {
                            // This launches on its own IO scope, so the remote mark-as-read is not
                            // cancelled if this composable leaves composition. The local log entry
                            // and dismissal below do not wait for it.
                            store.markAnnouncementAsRead(it, email)
                        }

                        // Agregar a la caja negra local
                        com.oblano.color.data.OperationsStore.addEntry(
                            context = context,
                            entry = mapOf(
                                "id" to it.id,
                                "title" to it.title,
                                "body" to it.body,
                                "type" to it.type.name
                            )
                        )
                        dismissedKeys = dismissedKeys + it.dismissalKey
                    },
                )
            }

            // Sugerencia in-app de actualización; "saltar versión" la marca como omitida.
            val pendingVersion = versionInfo
            // The dialog needs both the flag and a stored version. "Skip forever" saves the
            // version's skipKey through OperationsStore, and plain dismissal only hides the
            // dialog.
            if (showUpdateDialog && pendingVersion != null) {
                DialogPopup(
                    colors = model.colors,
                    announcement = DialogFactory.system.updateAvailable(pendingVersion),
                    onDismiss = { showUpdateDialog = false },
                    onDismissForever = {
                        OperationsStore.skipVersionKey(context, pendingVersion.skipKey)
                        showUpdateDialog = false
                    },
                )
            }
        }
    }
    }

    // Back returns to ADJUST from any other tab. On ADJUST the handler is disabled, so the system
    // back behaviour applies.
    BackHandler(enabled = activeTab != BottomTab.ADJUST) {
        activeTab = BottomTab.ADJUST
    }
}
