/*
 * Builds the settings page: a scrolling column inside the Morandi background holds a header, three
 * cards for theme, AI engine and support, and a centred footer line. SettingsScreen owns the
 * redemption-dialog flag, the update-check message, the update busy flag and a coroutine scope,
 * and passes them into the section composables. The theme mode and every navigation action arrive
 * as parameters and leave through callbacks, so the screen never stores the chosen theme itself.
 * ThemeChoice draws one radio-style option tile, with a gradient look when selected and a flat
 * look otherwise.
 */
package com.oblano.color.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.media.AppVersionInfo

/**
 * unreadSupportCount defaults to 0 and onShowUpdate to a no-op, so callers that show no badge or
 * update prompt can leave both out.
 */
@Composable
fun SettingsScreen(
    themeMode: ThemeMode,
    onThemeMode: (ThemeMode) -> Unit,
    aiConfigured: Boolean,
    unreadSupportCount: Int = 0,
    onBack: () -> Unit,
    onOpenAi: () -> Unit,
    onOpenStats: () -> Unit,
    onManageStorage: () -> Unit,
    onOpenSupport: () -> Unit,
    onShowUpdate: (AppVersionInfo) -> Unit = {},
) {
    // The state holder itself, not its value, is handed to EngineSectionContent, so that card can open the
    // redemption dialog that this screen owns.
    var redeem = remember { mutableStateOf(false) }
    // The update-check message and busy flag live at screen level and are passed down, so
    // SettingsScreenSupportSection reads and writes them through these holders.
    val checkMsg = remember { mutableStateOf<String?>(null) }
    val checkingUpdate = remember { mutableStateOf(false) }
    // The scope belongs to this composition, so any coroutine the support section starts through
    // it is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The dismiss lambda clears the flag, and the next recomposition then drops the dialog.
    if (redeem.value) RedemptionDialog { redeem.value = false }

    MorandiBackground {
        // The status and navigation bar insets are applied before verticalScroll, so they stay
        // fixed at the edges. The horizontal and bottom padding come after it and belong to the
        // scrolled content, so the 24dp bottom gap appears only once the user reaches the end.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
        ) {
            Spacer(Modifier.height(10.dp))
            MorandiPageHeader("空间与设置", "视觉主题 · AI 接口引擎 · 隐私与兑换中心", onBack = onBack)
            Spacer(Modifier.height(16.dp))
            MorandiCard(Modifier.fillMaxWidth()) { ThemeSectionContent(themeMode, onThemeMode) }
            Spacer(Modifier.height(16.dp))
            MorandiCard(Modifier.fillMaxWidth()) { EngineSectionContent(aiConfigured, onOpenAi, redeem) }
            Spacer(Modifier.height(16.dp))
            MorandiCard(Modifier.fillMaxWidth()) {
                // A new section object is built on every recomposition. The values it writes still
                // survive, because it receives the remembered holders rather than their current
                // values. Its invoke() is called inside the card's content block.
                with(SettingsScreenSupportSection(unreadSupportCount, onOpenSupport, onManageStorage, onOpenStats, scope, onShowUpdate, checkMsg, checkingUpdate)) { invoke() }
            }
            Spacer(Modifier.height(18.dp))
            Text(
                "OBLANO STUDIO · 照片与密钥只在本机处理",
                modifier = Modifier.fillMaxWidth(),
                color = Palette.textTertiary,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Both branches share the 68dp minimum height, the 18dp rounded shape, the click handler and the
 * RadioButton semantics. They differ only in fill, border, colours, title weight and the check
 * mark.
 */
@Composable
internal fun ThemeChoice(
    icon: String,
    title: String,
    subtitle: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    if (selected) {
        // clip comes before bentoClickable and background, so the touch feedback and the fill stay
        // inside the rounded shape. padding comes last, so it insets only the content.
        Box(
            modifier
                .heightIn(min = 68.dp)
                .clip(shape)
                .bentoClickable(onClick = onClick)
                .background(Brush.linearGradient(listOf(Palette.gradientStart, Palette.gradientEnd)))
                .animatedStreamerBorder(18.dp, Color.White, Palette.accent, 2.dp)
                .selectable(selected = true, role = Role.RadioButton, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                // SpaceBetween pushes the check icon to the far right, and fillMaxWidth gives it
                // room to do so. The unselected branch has no such row.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        StudioIcon(icon, Modifier.size(16.dp), Color.White)
                        Text(title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    StudioIcon("check", Modifier.size(14.dp), Color.White)
                }
                // maxLines = 1 keeps a long subtitle from adding lines to the tile.
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = 0.88f),
                    fontSize = 10.5.sp,
                    maxLines = 1,
                )
            }
        }
    } else {
        // Here the border is a static 1.6dp outline at 55% alpha in place of the animated
        // streamer, and the background is the plain surfaceHigh colour.
        Box(
            modifier
                .heightIn(min = 68.dp)
                .clip(shape)
                .bentoClickable(onClick = onClick)
                .background(Palette.surfaceHigh)
                .border(1.6.dp, Palette.streamerColor.copy(alpha = 0.55f), shape)
                .selectable(selected = false, role = Role.RadioButton, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    StudioIcon(icon, Modifier.size(16.dp), Palette.accent)
                    Text(title, color = Palette.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // The muted secondary text colour sets this tile apart from the white-on-gradient
                // subtitle of the selected tile.
                Text(
                    subtitle,
                    color = Palette.textSecondary,
                    fontSize = 10.5.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
