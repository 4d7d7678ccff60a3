/*
 * Renders app-wide notices and the app update prompt as Compose UI, driven entirely by the lists
 * and version info passed in and reporting user choices back through callbacks. The banner and
 * dialog share announcementLevelMeta for the level badge and formatAnnouncementTime for
 * timestamps, so both show a given level with the same label and colour. The banner shows only the
 * head of the list and opens the detail dialog on tap, and the dialog lists every announcement
 * with the tapped one first. The update dialog derives a strict mode from the mandatory flag and
 * the download link, and that mode decides how the dialog can be closed.
 */
package com.oblano.color.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.oblano.color.media.AppVersionInfo
import com.oblano.color.media.GlobalAnnouncement
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Maps a level string to its badge label and accent colour by exact, case-sensitive match; any
 * other value, including an empty string, falls back to the default label with Palette.sky.
 */
@Composable
internal fun announcementLevelMeta(level: String): Pair<String, Color> = when (level) {
    "warning" -> "提醒" to Palette.warning
    "urgent" -> "重要公告" to Palette.danger
    else -> "公告" to Palette.sky
}

/**
 * Takes seconds since the epoch and returns month, day, hour and minute with no year, in the
 * device's default locale and time zone.
 */
internal fun formatAnnouncementTime(epochSec: Long): String {
    // Zero or negative means the time is not set, so callers get an empty string rather than a
    // formatted epoch-zero time.
    if (epochSec <= 0L) return ""
    // The seconds are multiplied by 1000 because Date expects milliseconds; a new formatter is
    // built on each call.
    return SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(epochSec * 1000L))
}

/**
 * Shows a single tappable card for the first announcement only. Tapping the card reports that item
 * to onOpenDetail, and the dismiss button reports it to onDismiss, so the caller decides which
 * item takes its place.
 */
@Composable
fun GlobalAnnouncementBanner(
    announcements: List<GlobalAnnouncement>,
    onOpenDetail: (GlobalAnnouncement) -> Unit,
    onDismiss: (GlobalAnnouncement) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list gives null, which hides the banner with the fade and shrink exit animation.
    val primary = announcements.firstOrNull()
    AnimatedVisibility(
        visible = primary != null,
        modifier = modifier,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        // The content can compose while primary is null, for example during the exit animation, so
        // it then renders nothing.
        val item = primary ?: return@AnimatedVisibility
        val (label, color) = announcementLevelMeta(item.level)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .bentoClickable { onOpenDetail(item) },
            shape = RoundedCornerShape(18.dp),
            color = Palette.surface,
            border = BorderStroke(1.dp, color.copy(alpha = 0.45f)),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(color.copy(alpha = 0.16f))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    ) {
                        Text(label, fontSize = 10.sp, color = color, fontWeight = FontWeight.SemiBold)
                    }
                    // The weight makes the text column take the width left over after the badge,
                    // so the dismiss button stays at the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            item.title,
                            color = Palette.textPrimary,
                            fontWeight = FontWeight.Bold,
                            fontSize = 14.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Blank content is skipped entirely so that no empty line is left under
                        // the title.
                        if (item.content.isNotBlank()) {
                            Text(
                                item.content,
                                color = Palette.textSecondary,
                                fontSize = 12.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // Dismiss has its own click handler, separate from the card's, so it reports
                    // the item to onDismiss instead of opening the detail.
                    TextButton(onClick = { onDismiss(item) }) {
                        Text("忽略", color = Palette.textSecondary, fontSize = 11.sp)
                    }
                }
                // The time row appears only when at least one of the two timestamps is set.
                if (item.createdAt > 0L || item.expiresAt > 0L) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each part is added only when its timestamp is positive. For example,
                        // createdAt set and expiresAt zero gives only the publish part, and both
                        // set joins the two parts with " · ".
                        val meta = buildString {
                            if (item.createdAt > 0L) append("发布 ").append(formatAnnouncementTime(item.createdAt))
                            if (item.expiresAt > 0L) {
                                // The separator is added only when the publish part was already
                                // written, so an item with only an expiry time does not start with
                                // " · ".
                                if (isNotEmpty()) append(" · ")
                                append("过期 ").append(formatAnnouncementTime(item.expiresAt))
                            }
                        }
                        Text(meta, color = Palette.textSecondary, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

/**
 * Lists every announcement in a scrollable dialog. The closing button calls only onDismiss, while
 * the dismiss-all button first passes each listed item to onDismissPermanent.
 */
@Composable
fun GlobalAnnouncementDialog(
    announcements: List<GlobalAnnouncement>,
    announcement: GlobalAnnouncement?,
    onDismiss: () -> Unit,
    onDismissPermanent: (GlobalAnnouncement) -> Unit,
) {
    // With no announcements, no dialog is composed at all, even when a single announcement is
    // passed in.
    if (announcements.isEmpty()) return
    // The chosen announcement is moved to the front, and any entries with its id are removed from
    // the rest. For example, [A, B, C] with B chosen gives [B, A, C]. A chosen item that is not in
    // the list is still shown first.
    val list = if (announcement != null) {
        listOf(announcement) + announcements.filter { it.id != announcement.id }
    } else {
        announcements
    }
    // A back press or an outside tap only calls onDismiss, so nothing is dismissed permanently.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = Palette.surface,
            border = BorderStroke(1.dp, Palette.cardBorder),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("全局公告", color = Palette.textPrimary, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // The list scrolls inside a height of at most 280dp, so a long list cannot push
                // the buttons off the dialog.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 280.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The index decides two things: dividers appear only between items, and only
                    // the first item, the chosen one, gets the larger title size.
                    list.forEachIndexed { index, item ->
                        val (label, color) = announcementLevelMeta(item.level)
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            if (index > 0) {
                                HorizontalDivider(color = Palette.cardBorder)
                            }
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(color.copy(alpha = 0.16f))
                                        .padding(horizontal = 7.dp, vertical = 2.dp),
                                ) {
                                    Text(label, fontSize = 9.sp, color = color)
                                }
                                Text(
                                    item.title,
                                    color = Palette.textPrimary,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = if (index == 0) 15.sp else 13.sp,
                                )
                            }
                            if (item.content.isNotBlank()) {
                                Text(item.content, color = Palette.textSecondary, fontSize = 13.sp)
                            }
                            // The publish prefix is always written here. The expiry part is added
                            // only for a positive expiresAt.
                            Text(
                                "发布 ${formatAnnouncementTime(item.createdAt)}" +
                                    if (item.expiresAt > 0L) " · 过期 ${formatAnnouncementTime(item.expiresAt)}" else "",
                                color = Palette.textTertiary,
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Permanent dismissal covers every item in the reordered list, not just the
                    // one the user tapped, and then closes the dialog.
                    OutlinedButton(
                        onClick = {
                            list.forEach(onDismissPermanent)
                            onDismiss()
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(999.dp),
                    ) {
                        Text("全部忽略不再提示", fontSize = 12.sp)
                    }
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(999.dp),
                    ) {
                        Text("已阅知", fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Shows an update prompt built from AppVersionInfo. onSkip and onDismiss are offered only when the
 * update is not strict.
 */
@Composable
fun AppUpdateDialog(
    info: AppVersionInfo,
    onDismiss: () -> Unit,
    onSkip: () -> Unit,
) {
    val context = LocalContext.current
    val hasValidUrl = info.downloadUrl.trim().startsWith("http://") || info.downloadUrl.trim().startsWith("https://")
    // A mandatory update only locks the dialog when there is a usable download link
    val strict = info.mustUpdate && hasValidUrl
    // In strict mode, the back press, the outside tap and the dismiss request all do nothing, so
    // the dialog stays until the caller stops composing it.
    Dialog(
        onDismissRequest = { if (!strict) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !strict,
            dismissOnClickOutside = !strict,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = Palette.surface,
            border = BorderStroke(1.dp, Palette.accent.copy(alpha = 0.45f)),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The title and the hint text below both change with strict mode, so a mandatory
                // update without a valid link reads like an optional one.
                Text(
                    if (strict) "版本更新（必须）" else "发现新版本",
                    color = Palette.textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                )
                Text(
                    "最新版本：${info.latestVersionName}",
                    color = Palette.textSecondary,
                    fontSize = 13.sp,
                )
                if (info.releaseNotes.isNotBlank()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 220.dp)
                            .verticalScroll(rememberScrollState())
                            .clip(RoundedCornerShape(14.dp))
                            .background(Palette.surfaceHigh)
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Each non-blank line of the release notes becomes one bulleted row, and
                        // blank lines are dropped.
                        info.releaseNotes.lines().filter { it.isNotBlank() }.forEach { line ->
                            Text("• $line", color = Palette.textSecondary, fontSize = 13.sp)
                        }
                    }
                }
                // Without a valid link, the text asks the user to try again later instead of
                // telling them to download.
                Text(
                    if (hasValidUrl) "请下载安装包完成更新。${if (strict) "当前版本必须更新后才能继续使用。" else ""}"
                    else "下载地址未配置，请稍后重试。",
                    color = Palette.textSecondary,
                    fontSize = 12.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The skip button is hidden in strict mode, which leaves update as the only
                    // action.
                    if (!strict) {
                        OutlinedButton(
                            onClick = onSkip,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(999.dp),
                        ) { Text("跳过此版本", fontSize = 12.sp) }
                    }
                    // The button is disabled without a valid link, and the click handler also
                    // checks the link before starting the viewer.
                    Button(
                        onClick = {
                            if (!hasValidUrl) return@Button
                            runCatching {
                                // The trimmed link is opened with a view intent. runCatching
                                // swallows a failure such as no app being able to handle the link.
                                // In that case, a non-strict dialog still closes and a strict one
                                // stays open.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl.trim())))
                            }
                            if (!strict) onDismiss()
                        },
                        modifier = Modifier.weight(1f),
                        enabled = hasValidUrl,
                        shape = RoundedCornerShape(999.dp),
                    ) { Text("立即更新", fontSize = 12.sp) }
                }
            }
        }
    }
}
