/*
 * Builds the home screen's entry card: a rounded, clickable surface with decorative rings on the
 * right that breathe and turn, and a badge, title and subtitle on the left. One infinite
 * transition drives two floats, a pulse and a spin. These are handed to homeHeroPulseScale and
 * homeHeroSpinAngle inside graphics layers. The ring layer is laid out first, so the text is drawn
 * over it. A small helper at the end reads the current thumbnail out of a mutable state holder.
 */
package com.oblano.color.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Takes only the click callback. Every colour, and the choice of shadow, is read from Palette.
 */
@Composable
internal fun HomeHero(onClick: () -> Unit) {
    // Both animations share this transition, so they start together and keep running for as long
    // as the card stays in composition.
    val heroTransition = rememberInfiniteTransition(label = "heroBreathing")
    // Reverse mode swings the value 0.94 → 1.08 → 0.94, so one full breath lasts 2 × 2600 = 5200
    // ms.
    val aperturePulse = heroTransition.animateFloat(
        initialValue = 0.94f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(2600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "aperturePulse"
    )
    // Restart jumps from 360 back to 0, and both angles give the same orientation, so the turn
    // looks unbroken. One turn takes 22 s at a steady speed.
    val apertureSpin = heroTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(22000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "apertureSpin"
    )
    // The mist gradient theme draws the hero without a shadow.
    val elevation = if (Palette.isMistGradient) 0.dp else 7.dp
    // The same 28 dp radius is passed to the streamer border below. Change both together so the
    // border keeps following the clipped outline.
    val heroShape = RoundedCornerShape(28.dp)
    // clip comes before the click and border modifiers, so whatever they draw is cut to the
    // rounded shape. heightIn sets only a floor, so longer text can make the card taller than 178
    // dp.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 178.dp)
            .clip(heroShape)
            .bentoClickable(onClick = onClick)
            .animatedStreamerBorder(
                cornerRadius = 28.dp,
                color = Palette.accent,
                accentColor = Palette.lilac,
                width = 1.95.dp,
                cornerDotParity = 0
            ),
        shape = heroShape,
        color = Palette.surface,
        shadowElevation = elevation
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // matchParentSize takes the size that the text column gives the outer Box without
            // adding to it, so the decorations never enlarge the card.
            Box(modifier = Modifier.matchParentSize()) {
                // Offset up and right past the corner, this 230 dp glow is only partly visible,
                // and the clip hides the rest.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 32.dp, y = (-32).dp)
                        .size(230.dp)
                        .graphicsLayer {
                            scaleX = homeHeroPulseScale(aperturePulse)
                            scaleY = homeHeroPulseScale(aperturePulse)
                        }
                        .background(
                            brush = Brush.radialGradient(
                                colors = listOf(Palette.accent.copy(alpha = 0.25f), Color.Transparent)
                            )
                        )
                )
                // This ring and the next two share alignment and offset, so they are concentric at
                // 144, 96 and 52 dp. Only this outer ring pulses, and the middle one stays still.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .offset(x = 18.dp, y = (-12).dp)
                        .size(144.dp)
                        .graphicsLayer {
                            scaleX = homeHeroPulseScale(aperturePulse)
                            scaleY = homeHeroPulseScale(aperturePulse)
                        }
                        .border(1.dp, Palette.accent.copy(alpha = 0.24f), CircleShape)
                )
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .offset(x = 18.dp, y = (-12).dp)
                        .size(96.dp)
                        .border(1.dp, Palette.textPrimary.copy(alpha = 0.14f), CircleShape)
                )
                // Rotating a round fill and border changes nothing visible, so the spin shows only
                // through the icon inside it.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .offset(x = 18.dp, y = (-12).dp)
                        .size(52.dp)
                        .graphicsLayer { rotationZ = homeHeroSpinAngle(apertureSpin) }
                        .background(Palette.accent.copy(alpha = 0.12f), CircleShape)
                        .border(1.dp, Palette.accent.copy(alpha = 0.38f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    StudioIcon("aperture", Modifier.size(24.dp), Palette.accent.copy(alpha = 0.78f))
                }
            }
            // Declared after the decoration layer, so the badge and text draw on top of the rings.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(22.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                MorandiLongBadge("aperture", "OpenGL 3.0 线性光暗房", Palette.accent)
                Spacer(Modifier.height(26.dp))
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("开始修图", color = Palette.textPrimary, fontSize = 27.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.6).sp)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "导入照片，开启胶片曲线、身材液化与光学虚化精修",
                        color = Palette.textSecondary,
                        fontSize = 12.5.sp,
                        lineHeight = 18.sp
                    )
                }
            }
        }
    }
}

/**
 * Returns null while no bitmap is held, and reads the holder's value on every call rather than
 * keeping a copy.
 */
private fun homeRecentDraftImage(thumbnail: MutableState<ImageBitmap?>): ImageBitmap? = thumbnail.value
