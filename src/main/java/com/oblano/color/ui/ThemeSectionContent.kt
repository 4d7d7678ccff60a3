/*
 * Lays out four theme options as a two-by-two grid under a section title. Each option is marked
 * selected when themeMode equals its ThemeMode constant. A tap reports that constant through
 * onThemeMode. This composable holds no selection state of its own, so the highlight changes only
 * after the caller passes back a new themeMode.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 界面设置卡片内容。 */
@Composable
internal fun ColumnScope.ThemeSectionContent(
    themeMode: ThemeMode,
    onThemeMode: (ThemeMode) -> Unit,
) {
    MorandiSectionTitle("视觉外观")
    Spacer(Modifier.height(12.dp))
    // The column's 10.dp vertical spacing matches the rows' 10.dp horizontal spacing, which keeps
    // the gaps in the grid even.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Top alignment keeps the two cards in a row level at their top edges even when their
        // subtitles wrap to different heights.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both cards in each row use weight(1f), so they split the row's width equally. This
            // weight is the RowScope version, which is why the modifier is built inside the Row.
            ThemeChoice(
                icon = "mist", title = "雾蓝渐变", subtitle = "冰川雾化 · 磨砂半透",
                selected = themeMode == ThemeMode.MIST_BLUE,
                modifier = Modifier.weight(1f),
                onClick = { onThemeMode(ThemeMode.MIST_BLUE) },
            )
            ThemeChoice(
                icon = "sun", title = "画廊瓷白", subtitle = "纯净明亮 · 现代极简",
                selected = themeMode == ThemeMode.LIGHT,
                modifier = Modifier.weight(1f),
                onClick = { onThemeMode(ThemeMode.LIGHT) },
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ThemeChoice(
                icon = "moon", title = "曜石暗房", subtitle = "深邃护眼 · 专业调色",
                selected = themeMode == ThemeMode.DARK,
                modifier = Modifier.weight(1f),
                onClick = { onThemeMode(ThemeMode.DARK) },
            )
            ThemeChoice(
                icon = "refresh", title = "跟随系统", subtitle = "昼夜自动切换外观",
                selected = themeMode == ThemeMode.SYSTEM,
                modifier = Modifier.weight(1f),
                onClick = { onThemeMode(ThemeMode.SYSTEM) },
            )
        }
    }
}
