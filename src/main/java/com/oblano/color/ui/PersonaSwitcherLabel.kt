package com.oblano.color.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.data.CompanionProfile

/** Tiny "默认"/"自建" pill that flags whether the profile is built-in or
 *  user-created. */
internal class PersonaSwitcherLabel(private val profile: CompanionProfile) {
    @Composable
    operator fun invoke() {
        // The label and its tint both depend only on isBuiltIn, so they always agree.
        val text = if (profile.isBuiltIn) "默认" else "自建"
        // Built-in profiles use the secondary text colour, user-created ones lilac.
        val tint = if (profile.isBuiltIn) Palette.textSecondary else Palette.lilac
        // No background or shape is set here; the padding only adds space around the text.
        Text(
            text,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = tint,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
