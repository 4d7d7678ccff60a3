/*
 * Renders the AI screen as one composable: a header row, a tab bar card, an optional status banner
 * and a body that fills the remaining height. The header and the body both branch on the selected
 * tab index read from tabState. Tab 1 is the persona chat, tab 2 is image generation, and any
 * other value shows the service settings. Dialog visibility lives in MutableState holders passed
 * in from outside, and the tap handlers here only flip those flags through small private setters;
 * showModelGuide is also read back to drive the settings body.
 */
package com.oblano.color.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.oblano.color.data.CompanionProfile
import com.oblano.color.vm.AiViewModel

/**
 * Each setter just assigns the state's value, so any composable reading that state recomposes when
 * it changes; the named variants keep the call sites saying which flag is being raised.
 */
private fun MutableState<Boolean>.setShowPersonaSwitcher(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.setShowMemoryDialog(value: Boolean) { this.value = value }
private fun MutableState<CompanionProfile?>.setEditingPersona(value: CompanionProfile?) { this.value = value }
private fun MutableState<Boolean>.setShowPersonaCreator(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.setShowModelGuide(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.setShowAvatarDialog(value: Boolean) { this.value = value }

internal class AiScreenContent(
    private val model: AiViewModel,
    private val onBack: () -> Unit,
    private val tabState: MutableIntState,
    private val showPersonaSwitcher: MutableState<Boolean>,
    private val showMemoryDialog: MutableState<Boolean>,
    private val editingPersona: MutableState<CompanionProfile?>,
    private val showPersonaCreator: MutableState<Boolean>,
    private val showModelGuide: MutableState<Boolean>,
    private val onSendToDarkroom: (String) -> Unit,
    private val onOpenSupport: () -> Unit,
    private val showAvatarDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Reading intValue inside invoke subscribes this composition to tab changes, so switching tabs
     * re-runs the header and body branches below.
     */
    private val selectedTab: Int get() = tabState.intValue

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MorandiIconButton("back", onBack)
                Spacer(Modifier.width(12.dp))
                // Tab 1 gets a tappable persona header in the leading slot; every other tab gets a
                // plain title and subtitle.
                if (selectedTab == 1) {
                    // weight(1f) lets this row take all width left after the back button, pushing
                    // the trailing chips to the right edge; the whole row and the avatar both open
                    // the persona switcher.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable { showPersonaSwitcher.setShowPersonaSwitcher(true) }
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The avatar draws from the current persona's custom image path and style
                        // id, so it changes as soon as model.persona changes.
                        CompanionAvatar(
                            active = true,
                            customPath = model.persona.customAvatarPath,
                            styleId = model.persona.avatarStyle,
                            size = 38.dp,
                            onClick = { showPersonaSwitcher.setShowPersonaSwitcher(true) },
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    model.persona.title,
                                    color = Palette.textPrimary,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                StudioIcon(
                                    "chevron_down",
                                    Modifier.size(13.dp),
                                    tint = Palette.lilac,
                                )
                            }
                            // The subtitle reads "N personas in total · tap to switch or create",
                            // with N taken from model.profiles.size.
                            Text(
                                "共 ${model.profiles.size} 个人格 · 点击切换或新建",
                                color = Palette.textSecondary,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                } else {
                    Column(Modifier.weight(1f)) {
                        // Tab 2 is titled as the image generation studio; every other non-1 value,
                        // including 3 and 0, is titled as the model service.
                        Text(
                            if (selectedTab == 2) "视觉生图画室" else "模型接口服务",
                            color = Palette.textPrimary,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = (-0.3).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            when (selectedTab) {
                                2 -> {
                                    // With the developer image engine on, devImageStatus may be
                                    // null, and each part then falls back on its own; for example,
                                    // a null status renders the default engine name followed by
                                    // "remaining 0 times".
                                    if (model.config.useDeveloperImage) {
                                        "${model.devImageStatus?.displayName ?: "开发者生图引擎"} · 剩余 ${model.devImageStatus?.remainingCredits ?: 0} 次"
                                    } else {
                                        // Without the developer engine, the configured image model
                                        // name is shown, and a blank name is replaced by a fixed
                                        // line about text-to-image generation and sending results
                                        // to the darkroom.
                                        model.config.image.model
                                            .ifBlank { "意境文字生图 · 一键送入暗房精修" }
                                    }
                                }

                                else -> {
                                    "本机 AES-GCM 硬件密钥库加密保存"
                                }
                            },
                            color = Palette.textSecondary,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                when (selectedTab) {
                    1 -> {
                        // The count is core memories plus one when a summary exists; for example,
                        // 3 core memories with a non-blank summary show 4, and the same memories
                        // with a blank summary show 3.
                        val memoryCount = model.persona.coreMemories.size +
                                if (model.persona.memorySummary.isBlank()) 0 else 1
                        // clip runs before clickable with the same 999dp shape, so the pill is
                        // fully rounded and the press ripple stays inside it.
                        Surface(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .clickable { showMemoryDialog.setShowMemoryDialog(true) },
                            shape = RoundedCornerShape(999.dp),
                            color = Palette.lilac.copy(alpha = 0.14f),
                            border = BorderStroke(1.dp, Palette.lilac.copy(alpha = 0.38f)),
                        ) {
                            MemoryCountContent(memoryCount)
                        }
                        Spacer(Modifier.width(6.dp))
                        // editingPersona is cleared before the creator is shown, so the creator
                        // opens for a new persona rather than with the profile last chosen for
                        // editing.
                        MorandiIconButton("user_plus", {
                            editingPersona.setEditingPersona(null)
                            showPersonaCreator.setShowPersonaCreator(true)
                        })
                    }

                    // Only tab 3 gets the tutorial chip; tab 2 and any other value leave the
                    // trailing slot empty, even though the body below also shows settings for
                    // them.
                    3 -> {
                        Surface(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .clickable { showModelGuide.setShowModelGuide(true) },
                            shape = RoundedCornerShape(999.dp),
                            color = Palette.accent.copy(alpha = 0.14f),
                            border = BorderStroke(1.dp, Palette.accent.copy(alpha = 0.42f)),
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                StudioIcon("help", Modifier.size(14.dp), tint = Palette.textPrimary)
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    "填教程",
                                    color = Palette.textPrimary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                )
                            }
                        }
                    }
                }
            }
            // TopBarContent receives the tab state holder itself, so a tab chosen there writes
            // intValue and recomposes this whole screen.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 2.dp),
                shape = RoundedCornerShape(18.dp),
                color = Palette.surface,
                border = BorderStroke(1.dp, Palette.cardBorder),
                shadowElevation = 3.dp,
            ) {
                TopBarContent(tabState)
            }
            // The banner appears only while model.status is non-null, and dismissing it goes
            // straight to the model's clearStatus.
            model.status?.let { StatusBanner(it, model::clearStatus) }

            // weight(1f) gives the body whatever height is left after the header, tab bar and
            // banner, so the body shrinks while the banner is visible.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Only 1 and 2 map to conversation modes; any other index, including 3, falls
                // through to AiServiceSettings, which gets the guide flag both as a value and as
                // open and close callbacks.
                when (selectedTab) {
                    // Chat mode wires every persona action to the caller's flags; the avatar tap
                    // raises its own dialog flag rather than the switcher.
                    1 -> AiConversation(
                        model = model,
                        imageMode = false,
                        onAvatarClick = { showAvatarDialog.setShowAvatarDialog(true) },
                        onPersonaSelected = { profile ->
                            if (profile == null) {
                                // A null profile from the conversation means no specific persona
                                // was picked, so the switcher opens instead of the editor.
                                showPersonaSwitcher.setShowPersonaSwitcher(true)
                            } else {
                                // The profile is stored before the creator is shown, so the
                                // creator opens for editing that profile rather than creating a
                                // new one.
                                editingPersona.setEditingPersona(profile)
                                showPersonaCreator.setShowPersonaCreator(true)
                            }
                        },
                        onCreatePersona = {
                            editingPersona.setEditingPersona(null)
                            showPersonaCreator.setShowPersonaCreator(true)
                        },
                        onOpenCoreMemories = { showMemoryDialog.setShowMemoryDialog(true) },
                    )

                    // Image mode reuses the same conversation composable with imageMode set and
                    // only the darkroom callback, so no persona or memory actions are connected
                    // here.
                    2 -> AiConversation(
                        model = model,
                        imageMode = true,
                        onSendToDarkroom = onSendToDarkroom,
                    )

                    else -> AiServiceSettings(
                        model = model,
                        modelGuideVisible = showModelGuide.value,
                        onOpenModelGuide = { showModelGuide.setShowModelGuide(true) },
                        onCloseModelGuide = { showModelGuide.setShowModelGuide(false) },
                        onOpenSupport = onOpenSupport,
                    )
                }
            }
        }

    }
}
