/*
 * Draws the split-view label as an icon followed by a single line of text, both styled from the
 * splitActive flag.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SplitLabelContent(splitActive: Boolean) {
    // The icon and the text use the same colour rule, accent when active and secondary otherwise.
    // Only the text also switches weight, SemiBold versus Medium.
    Row(Modifier.padding(horizontal = 9.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        StudioIcon("split", Modifier.size(14.dp), if (splitActive) Palette.accent else Palette.textSecondary)
        // softWrap false with maxLines 1 keeps the label on one line at the 11.5sp size.
        Text("分屏", color = if (splitActive) Palette.accent else Palette.textSecondary, fontSize = 11.5.sp, fontWeight = if (splitActive) FontWeight.SemiBold else FontWeight.Medium, softWrap = false, maxLines = 1)
    }
}
