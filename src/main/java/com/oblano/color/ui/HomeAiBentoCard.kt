/*
 * Draws a rounded, clickable home-screen card that puts a badge above a one-line title and a
 * two-line subtitle, all keyed to one tint colour. The tint feeds the animated streamer border,
 * the corner glow and the badge. Palette supplies the surface, text and accent colours, so the
 * card follows the active theme.
 */
package com.oblano.color.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun HomeAiBentoCard(
    title: String,
    subtitle: String,
    tagText: String,
    icon: String,
    tint: Color,
    streamerStartAngle: Float = 0f,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The clip comes before the click modifier, so the click ripple is drawn inside the 24 dp
    // corners. The border runs one loop, and streamerStartAngle defaults to 0f unless a caller
    // passes a value.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .bentoClickable(onClick = onClick)
            .animatedStreamerBorder(
                cornerRadius = 24.dp,
                color = tint,
                accentColor = Palette.accent,
                startAngle = streamerStartAngle,
                loops = 1,
            ),
        shape = RoundedCornerShape(24.dp),
        color = Palette.surface,
        // The mist gradient theme draws the card flat, without a shadow.
        shadowElevation = if (Palette.isMistGradient) 0.dp else 5.dp,
    ) {
        // The glow is declared first, so the column draws over it. Its 96 dp square is shifted 18
        // dp past the top and end edges, and the Surface shape cuts off that overflow, leaving
        // only part of the gradient visible.
        Box {
            // Soft glow of the tint in the top end corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(18.dp, (-18).dp)
                    .size(96.dp)
                    .background(
                        Brush.radialGradient(
                            listOf(tint.copy(alpha = 0.14f), Color.Transparent),
                        ),
                    ),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                MorandiLongBadge(icon, tagText, tint)
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // The title is held to one line with the default overflow, so a long title is
                    // cut at the edge with no ellipsis.
                    Text(
                        text = title,
                        color = Palette.textPrimary,
                        fontSize = 15.5.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.2).sp,
                        maxLines = 1,
                    )
                    // minLines and maxLines are both 2, so the subtitle always takes exactly two
                    // lines and cards keep the same height whether the text is short or long.
                    // Longer text ends in an ellipsis.
                    Text(
                        text = subtitle,
                        color = Palette.textSecondary,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        minLines = 2,
                    )
                }
            }
        }
    }
}
