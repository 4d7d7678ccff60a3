/*
 * Draws one status row made of a success check icon, the message text and a dismiss button that
 * clears the view model's status. Because it is a composable function object, it can be passed
 * wherever a @Composable () -> Unit slot is expected. The row keeps no state of its own and shows
 * whatever message it was built with.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.oblano.color.vm.SupportViewModel

internal class PendingMessageRow(
    private val message: String,
    private val vm: SupportViewModel,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    StudioIcon("check", modifier = Modifier.size(14.dp), tint = Palette.success)
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) gives the text all the width left after the icon, spacer and
                    // button, so a long message wraps instead of pushing the button out of the
                    // row.
                    Text(message, modifier = Modifier.weight(1f), color = Palette.textSecondary, fontSize = 11.sp, lineHeight = 16.sp)
                    // The method reference calls vm.clearStatus directly, so the row disappears
                    // only if its caller stops showing it once the status is cleared.
                    TextButton(onClick = vm::clearStatus) { Text("知道了", color = Palette.accent) }
                }
    }
}
