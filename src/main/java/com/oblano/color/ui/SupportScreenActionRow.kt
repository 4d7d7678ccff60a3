/*
 * Draws an action row with a pill-shaped redeem-code button, followed by either a progress spinner
 * or a refresh button depending on the view model's busy flag. The redeem button never calls the
 * view model. It only writes an empty, non-null string into redeemCodeToOpen, which other
 * composables observe.
 */
package com.oblano.color.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.oblano.color.vm.SupportViewModel

internal class SupportScreenActionRow(
    private val vm: SupportViewModel,
    private val redeemCodeToOpen: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
              Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Clipping before clickable keeps the ripple inside the pill outline. The 999.dp
                // radius is larger than half the button's height, so both ends come out fully
                // round.
                Surface(
                    modifier = Modifier.clip(RoundedCornerShape(999.dp)).clickable { redeemCodeToOpen.value = "" },
                    shape = RoundedCornerShape(999.dp),
                    color = Palette.lilac.copy(alpha = 0.15f),
                    border = BorderStroke(1.dp, Palette.lilac.copy(alpha = 0.45f)),
                ) { Text("兑换码", color = Palette.textSecondary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)) }
                // While busy is true the spinner takes the refresh button's place, so refresh
                // cannot be tapped again until busy turns false. This switch only happens on
                // recomposition, which needs busy to be observable state.
                if (vm.busy) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Palette.accent, strokeWidth = 2.dp)
                else MorandiIconButton(iconName = "refresh", onClick = vm::refresh)
              }
    }
}
