/*
 * Wraps a fixed message as an object usable wherever a @Composable () -> Unit slot is expected,
 * drawing it as small padded text.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MessageContent(private val msg: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The text color comes from the shared Palette, so messages follow its primary text color.
        Text(msg, color = Palette.textPrimary, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
    }
}
