/*
 * Renders a centered row with an accent sparkle icon and a bold single-line label showing the
 * remaining credit count from the supplied DevImageStatus. The view model supplies only its
 * loading flag, which is read on each recomposition.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.media.DevImageStatus
import com.oblano.color.vm.AiViewModel

/** Read-only remaining count. Freshness: devStatus==null && loading → 同步次数中… */
class AiStatusLabel(private val vm: AiViewModel, private val devStatus: DevImageStatus?) {
  /**
   * As an operator invoke, an instance is called like a composable function, for example label().
   */
  @Composable
  operator fun invoke() {
    Row(
      Modifier.fillMaxSize().padding(horizontal = 10.dp),
      horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
      StudioIcon("sparkle", Modifier.size(14.dp), Palette.accent)
      Spacer(Modifier.width(6.dp))
      // A present status is shown even while loading, so remainingCredits 5 gives "剩余 5 次". With
      // no status and no load running, the count falls back to 0.
      Text(
        if (vm.devImageStatusLoading && devStatus == null) "同步次数中…"
        else "剩余 ${devStatus?.remainingCredits ?: 0} 次",
        color = Palette.accent, fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
      )
    }
  }
}
