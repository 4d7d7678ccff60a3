/*
 * Shows a zoom factor as a whole-number percentage label, reading a shared MutableState so the
 * label recomposes whenever its holder changes the zoom.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.roundToInt

internal class ZoomLabelContent(private val zoom: MutableState<Float>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A zoom of 1.255 becomes 125.5 after scaling, and roundToInt turns that into 126, which
        // is followed by the fixed suffix.
        Text(
            text = "${(zoom.value * 100).roundToInt()}% 适应",
            color = Palette.textSecondary,
            fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
