/*
 * Shows the current error message followed by a retry label, reading error.value during
 * composition so the text updates when the message changes.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.GalleryRetryLabel(error: MutableState<String?>) {
    Text("${error.value} · 重试")
}
