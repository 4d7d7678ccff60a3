/*
 * Draws a choice option label, in accent color and bold when it equals the selected value,
 * otherwise in the normal text color.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The match is exact string equality, so values that differ only in case are not highlighted.
 */
class ChoiceOptionText(private val value: String, private val selected: String) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            value,
            color = if (value == selected) Palette.accent else Palette.textPrimary,
            fontWeight = if (value == selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
