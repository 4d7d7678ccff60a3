/*
 * Builds a tappable storage-summary row for the home screen and supplies small helpers that write
 * or read Compose state holders. The bar is a rounded, bordered surface whose whole area forwards
 * taps to onClick, but only while enabled is true. Each helper assigns or returns the value of one
 * holder type: theme mode, strings, announcement lists, string sets, version info or bitmaps. None
 * of the helpers keeps state of its own; each acts only on the holder it is given.
 */
package com.oblano.color.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.media.AppVersionInfo
import com.oblano.color.media.GlobalAnnouncement

/**
 * Shows subtitle as a single line between a sky-tinted icon and an accent label; when enabled is
 * false the row still draws but ignores taps.
 */
@Composable
private fun HomeStorageBar(
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = Palette.surface,
        tonalElevation = 0.dp,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, Palette.cardBorder)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            StudioIcon("home_storage", Modifier.size(18.dp), tint = Palette.sky)
            Spacer(Modifier.width(10.dp))
            Text(
                subtitle,
                color = Palette.textSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Text("管理 ›", color = Palette.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Assigning value makes every reader of this holder recompose with the new mode.
 */
private fun setAppRootMode(state: MutableState<ThemeMode>, mode: ThemeMode) {
    state.value = mode
}

internal fun setAppContentString(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setAppContentAnnouncementList(state: MutableState<List<GlobalAnnouncement>>, value: List<GlobalAnnouncement>) {
    state.value = value
}

internal fun setAppContentStringSet(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

internal fun setAppContentAnnouncement(state: MutableState<GlobalAnnouncement?>, value: GlobalAnnouncement?) {
    state.value = value
}

internal fun setAppContentVersionInfo(state: MutableState<AppVersionInfo?>, value: AppVersionInfo?) {
    state.value = value
}

/**
 * The value parameter is non-null, so this can set a bitmap but never clear the holder back to
 * null.
 */
private fun setHomeRecentDraftCardBitmap(
    state: MutableState<ImageBitmap?>,
    value: ImageBitmap
) {
    state.value = value
}

/**
 * Reading value during composition subscribes the caller, so it recomposes whenever the float
 * changes.
 */
internal fun homeHeroPulseScale(state: State<Float>): Float {
    return state.value
}

internal fun homeHeroSpinAngle(state: State<Float>): Float {
    return state.value
}
