/*
 * Draws the home screen's compact tile, a rounded 22dp surface that passes taps to an onClick
 * lambda. The tile gets all its content from its parameters and only changes its title line limit
 * to follow the system font scale.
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
 * 首頁的小磚：徽章 + 標題 + 副標，外框帶流光邊。
 */
@Composable
internal fun HomeCompactTile(
    title: String,
    subtitle: String,
    icon: String,
    color: Color,
    variant: Int = 2,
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
            .animatedStreamerBorder(22.dp, color, Palette.accent, 1.6.dp, style = variant),
        shape = RoundedCornerShape(22.dp),
        color = Palette.surface,
        shadowElevation = if (!Palette.isMistGradient) 4.dp else 0.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MorandiBadge(icon, color, size = 38)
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
