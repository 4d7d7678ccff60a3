/*
 * Draws two private home-screen cards in Compose, both rounded 22dp surfaces that pass taps to an
 * onClick lambda. The AI banner takes no content parameters: it reads the home color, the draw
 * color source and lang while composing and builds its colors and titles from them. The compact
 * tile gets all its content from its parameters and only changes its title line limit to follow
 * the system font scale.
 */
package com.oblano.color.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 首頁的 AI 卡：圓角卡片，整張可點。
 */
@Composable
private fun HomeAiBanner(onClick: () -> Unit) {
    // The clip comes before clickable, so the press indication is drawn inside the rounded corners
    // and not as a square.
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = Palette.surface,
        shadowElevation = 5.dp,
        border = BorderStroke(1.dp, Palette.cardBorder),
    ) {
        // 徽章與標題的配色跟著首頁驅動色；沒有驅動色時用薰衣草底色。
        val home = LocalHomeColor.current
        // The hex literal is above Int.MAX_VALUE, so Kotlin types it as a Long, and toInt keeps
        // its low 32 bits as a packed color.
        val soft = MorandiOf(home ?: 0x9090C8FF.toInt())
        // Whether a home color was provided decides the title wording and both companion flags
        // passed to CareerBadge.
        val driven = home != null
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            MorandiBadge("🤖", soft.warm, size = 36)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Branches are checked top to bottom, so a Generated draw source wins over driven;
                // for example, Generated with English and a home color set gives "AI hand-drawn".
                // Only the fallback English and Chinese titles get the sparkle marks.
                Text(when {
                    // The ZH test must come before the plain Generated branch, or Chinese users
                    // would get the English text.
                    LocalDrawColorSource.current == DrawColorSource.Generated && lang == Lang.ZH -> "AI 手畫"
                    LocalDrawColorSource.current == DrawColorSource.Generated -> "AI hand-drawn"
                    driven && lang == Lang.ZH -> "帶我去 AI！"
                    driven -> "Take me to the AI!"
                    lang == Lang.ZH -> "✦帶我去 AI！✦"
                    else -> "✦Take me to the AI!✦"
                }, color = soft.incense, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                Text(
                    if (lang == Lang.ZH) "✦ 塔羅 · 真人顧問 ✦" else "✦ Tarot · Live advisor ✦",
                    color = soft.moss, fontSize = 11.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, softWrap = false,
                )
                Box(Modifier.padding(top = 4.dp)) {
                    // The stage may be null; then isStarter falls back to false and levelStatus is
                    // passed as null.
                    val stage = rememberStageSystem()
                    CareerBadge(
                        sc = soft, companion = driven, zh = lang == Lang.ZH, heroGenerated = driven,
                        isStarter = stage?.isStarter ?: false, levelStatus = stage?.levelStatus,
                    )
                }
            }
        }
    }
}

/**
 * 首頁的小磚：徽章 + 標題 + 副標，外框帶流光邊。
 */
@Composable
private fun HomeCompactTile(
    title: String,
    subtitle: String,
    glyph: String,
    tint: Color,
    streamerStyle: Int = 2,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // 系統字級放大超過 1.3 倍時，標題允許換成兩行
    val largeFont = LocalDensity.current.fontScale > 1.3f
    // Modifiers apply in order, so the streamer border is drawn after the clip and stays inside
    // the rounded shape. The shadow is turned off when Palette.isMistGradient is set.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .bentoClickable(onClick = onClick)
            .animatedStreamerBorder(22.dp, tint, Palette.accent, 1.6.dp, style = streamerStyle),
        shape = RoundedCornerShape(22.dp),
        color = Palette.surface,
        shadowElevation = if (!Palette.isMistGradient) 4.dp else 0.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MorandiBadge(glyph, tint, size = 38)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // With a font scale of 1.5 the title may wrap to two lines; at exactly 1.3 it
                // stays on one line and is cut off with an ellipsis.
                Text(
                    title, color = Palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    maxLines = if (largeFont) 2 else 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                // The subtitle is always held to one line, even with large fonts, so the tile
                // height grows by at most one title line.
                Text(
                    subtitle, color = Palette.textSecondary, fontSize = 11.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
