/*
 * The Morandi design system the screens draw with: backdrop, cards, page headers, icon buttons,
 * section titles, settings rows, buttons, badges, the home bottom bar, the code-drawn StudioIcon
 * set and the two card modifiers (bentoClickable, animatedStreamerBorder). Every colour comes from
 * Palette, so all of it follows the active theme.
 */
package com.oblano.color.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's text face (the system sans serif; the app ships no font files). */
val BrandedFontFamily: FontFamily = FontFamily.SansSerif

/** Full-screen backdrop: the palette's background fading through backdropMid to backdropBottom. */
@Composable
fun MorandiBackground(content: @Composable BoxScope.() -> Unit) {
    // The gradient spans the whole box from top to bottom, and content is placed in the same Box
    // so it draws over the gradient.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Palette.background, Palette.backdropMid, Palette.backdropBottom))),
        content = content,
    )
}

/**
 * A themed card: a surface with 24 dp rounded corners and a 1 dp cardBorder outline, holding a
 * padded Column for content.
 */
@Composable
fun MorandiCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The shadow drops to 0 dp while Palette.isMistGradient is true and is 3 dp otherwise.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = Palette.surface,
        border = BorderStroke(1.dp, Palette.cardBorder),
        shadowElevation = if (Palette.isMistGradient) 0.dp else 3.dp,
    ) {
        // The 18 dp padding sits inside the border, so content keeps clear of the rounded edge.
        Column(Modifier.padding(18.dp), content = content)
    }
}

/** Back button, title and subtitle, with optional trailing actions on the right. */
@Composable
fun MorandiPageHeader(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    actions: (@Composable () -> Unit)? = null,
) {
    // Only the title column takes weight 1f. The back button and the actions keep their natural
    // widths, and a long title ellipsizes instead of pushing the actions out.
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The back button and its 12 dp gap appear only when onBack is given. "back" is in
        // StudioIconNames, so it is drawn as an icon rather than as text.
        if (onBack != null) {
            MorandiIconButton("back", onBack)
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            // The title is held to one line and the subtitle to two; both ellipsize past that.
            Text(title, color = Palette.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(subtitle, color = Palette.textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // The 8 dp gap is added only together with actions, so a header without actions ends flush
        // with its title column.
        if (actions != null) {
            Spacer(Modifier.width(8.dp))
            actions()
        }
    }
}

/**
 * Round icon button. iconName is a StudioIcon name, or a glyph ("⟳") drawn as text. A positive
 * badgeCount shows a red count dot on the corner.
 */
@Composable
fun MorandiIconButton(iconName: String, onClick: () -> Unit, enabled: Boolean = true, badgeCount: Int = 0) {
    // The outer Box lets the badge overlay the button's top-end corner without changing the 42 dp
    // button size.
    Box {
        // The clip comes before clickable so the press ripple stays inside the circle. The content
        // description is the raw iconName, so a glyph button is described by its glyph.
        Surface(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = iconName },
            shape = CircleShape,
            color = Palette.surface,
            border = BorderStroke(1.dp, Palette.cardBorder),
        ) {
            Box(contentAlignment = Alignment.Center) {
                // A disabled button only changes its tint; the click itself is switched off by
                // clickable(enabled).
                val tint = if (enabled) Palette.textPrimary else Palette.textTertiary
                // Membership in StudioIconNames decides the rendering. A listed name draws a 20 dp
                // icon, and any other string is drawn as 18 sp text, so StudioIcon's fallback ring
                // never appears here.
                if (iconName in StudioIconNames) StudioIcon(iconName, Modifier.size(20.dp), tint)
                else Text(iconName, color = tint, fontSize = 18.sp)
            }
        }
        // A count of zero or below draws no badge.
        if (badgeCount > 0) {
            // The 18 dp dot is shifted 2 dp right and 2 dp up, so it overhangs the button's
            // corner.
            Box(
                Modifier.align(Alignment.TopEnd).offset(x = 2.dp, y = (-2).dp).size(18.dp).background(Color(0xFFFF3B30), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Large counts are capped in the text: 7 shows "7", and 150 shows "99+".
                Text(if (badgeCount > 99) "99+" else badgeCount.toString(), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** A section heading with an optional link-style text on the right. */
@Composable
fun MorandiSectionTitle(title: String, rightText: String? = null, onRightClick: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The title takes the remaining width, which pushes the optional right-hand text to the
        // row's end.
        Text(title, modifier = Modifier.weight(1f), color = Palette.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The right text is clickable and padded only when onRightClick is given; without it, the
        // text is plain.
        if (rightText != null) {
            Text(
                rightText,
                modifier = if (onRightClick != null) Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onRightClick).padding(4.dp) else Modifier,
                color = Palette.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * One settings row: a tinted icon badge, title and subtitle, then on the right an optional unread
 * count, a status pill (on = highlighted), an action label and a "NEW" dot.
 */
@Composable
fun MorandiSettingsRow(
    title: String,
    subtitle: String,
    iconKey: String,
    iconTint: Color,
    onClick: () -> Unit,
    badgeCount: Int = 0,
    status: String? = null,
    on: Boolean = false,
    actionLabel: String? = null,
    actionIsPrimary: Boolean = false,
    isNew: Boolean = false,
) {
    // The whole row is one click target, clipped to 16 dp corners so the ripple follows the
    // rounded shape.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 38 dp badge gets its corner radius, icon size or glyph size from that number inside
        // MorandiBadge.
        MorandiBadge(iconKey, iconTint, size = 38)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = Palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The NEW marker is a 6 dp accent dot right after the title text.
                if (isNew) {
                    Spacer(Modifier.width(6.dp))
                    Box(Modifier.size(6.dp).background(Palette.accent, CircleShape))
                }
            }
            Text(subtitle, color = Palette.textSecondary, fontSize = 11.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Same counter rule as MorandiIconButton, with a 20 dp dot and 10 sp text, and values
        // above 99 shown as "99+".
        if (badgeCount > 0) {
            Spacer(Modifier.width(8.dp))
            Box(Modifier.size(20.dp).background(Color(0xFFFF3B30), CircleShape), contentAlignment = Alignment.Center) {
                Text(if (badgeCount > 99) "99+" else badgeCount.toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The status pill uses success when on is true and textTertiary otherwise. Its background
        // is the same colour at 14% alpha.
        if (status != null) {
            Spacer(Modifier.width(8.dp))
            val c = if (on) Palette.success else Palette.textTertiary
            Text(
                status,
                modifier = Modifier.background(c.copy(alpha = 0.14f), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
                color = c, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // The action label's colour is accent when actionIsPrimary is true and textSecondary
        // otherwise.
        if (actionLabel != null) {
            Spacer(Modifier.width(8.dp))
            Text(actionLabel, color = if (actionIsPrimary) Palette.accent else Palette.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        } else if (status == null && badgeCount <= 0) {
            Text("›", color = Palette.textTertiary, fontSize = 18.sp)
        }
    }
}

/**
 * The main call-to-action button: 48 dp high with 16 dp rounded corners, filled with accent or,
 * when destructive, with danger.
 */
@Composable
fun MorandiPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, destructive: Boolean = false) {
    val base = if (destructive) Palette.danger else Palette.accent
    // A disabled button keeps its fill colour at 40% alpha and ignores clicks. The text stays
    // onAccent at full strength.
    Surface(
        modifier = modifier.height(48.dp).clip(RoundedCornerShape(16.dp)).clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = if (enabled) base else base.copy(alpha = 0.4f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(text, color = Palette.onAccent, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 18.dp))
        }
    }
}

/**
 * The outlined companion to MorandiPrimaryButton, sharing its height and shape.
 */
@Composable
fun MorandiSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, destructive: Boolean = false) {
    val fg = if (destructive) Palette.danger else Palette.textPrimary
    // The destructive variant uses a dangerBg fill with a danger border at 40% alpha. Disabling
    // fades only the text, not the fill or the border.
    Surface(
        modifier = modifier.height(48.dp).clip(RoundedCornerShape(16.dp)).clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = if (destructive) Palette.dangerBg else Palette.surfaceHigh,
        border = BorderStroke(1.dp, if (destructive) fg.copy(alpha = 0.4f) else Palette.cardBorder),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(text, color = if (enabled) fg else fg.copy(alpha = 0.4f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 18.dp))
        }
    }
}

/** A tinted rounded square holding a StudioIcon (by name) or a glyph such as an emoji. */
@Composable
fun MorandiBadge(glyph: String, tint: Color, size: Int) {
    // All inner sizes scale with size. At 38, the corner is 12.16 dp and the icon 19 dp (or glyph
    // text 17.1 sp). At 56, they are 17.92 dp and 28 dp.
    Box(
        Modifier.size(size.dp).background(tint.copy(alpha = 0.16f), RoundedCornerShape((size * 0.32f).dp)),
        contentAlignment = Alignment.Center,
    ) {
        // A listed StudioIcon name draws an icon, and anything else, such as an emoji, is drawn as
        // text.
        if (glyph in StudioIconNames) StudioIcon(glyph, Modifier.size((size * 0.5f).dp), tint)
        else Text(glyph, color = tint, fontSize = (size * 0.45f).sp)
    }
}

/** A pill with an icon and a short label. */
@Composable
fun MorandiLongBadge(icon: String, text: String, tint: Color) {
    Row(
        Modifier.background(tint.copy(alpha = 0.14f), RoundedCornerShape(12.dp)).padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unlike MorandiBadge, this always calls StudioIcon, so a string outside StudioIconNames
        // draws the small fallback ring instead of text.
        StudioIcon(icon, Modifier.size(13.dp), tint)
        Spacer(Modifier.width(5.dp))
        Text(text, color = tint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * A sized shortcut for StudioIcon that takes its size as a Dp.
 */
@Composable
fun MorandiIcon(name: String, tint: Color, size: Dp) {
    StudioIcon(name, Modifier.size(size), tint)
}

/**
 * The home screen's floating tab bar: darkroom, the companion tab (chatLabel/chatIcon), image
 * generation (genLabel/genIcon) and settings. selectedIndex marks the current tab.
 */
@Composable
fun MorandiBottomBar(
    selectedIndex: Int,
    onHome: () -> Unit,
    onChat: () -> Unit,
    onGen: () -> Unit,
    onSettings: () -> Unit,
    chatLabel: String = "树洞",
    chatIcon: String = "chat",
    genLabel: String = "生图",
    genIcon: String = "palette",
) {
    // The tab order is fixed, and selectedIndex is matched against it: 0 darkroom, 1 companion, 2
    // generation, 3 settings. Any other index highlights no tab.
    val tabs = listOf(
        Triple("暗房", "aperture", onHome),
        Triple(chatLabel, chatIcon, onChat),
        Triple(genLabel, genIcon, onGen),
        Triple("设置", "sliders", onSettings),
    )
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = Palette.surface,
        border = BorderStroke(1.dp, Palette.cardBorder),
        shadowElevation = 8.dp,
    ) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Each tab takes weight 1f, so all four get equal widths and full-height hit areas,
            // exposed to accessibility as tabs.
            tabs.forEachIndexed { i, (label, icon, action) ->
                val c = if (i == selectedIndex) Palette.accent else Palette.textSecondary
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).clickable(role = Role.Tab, onClick = action).padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    StudioIcon(icon, Modifier.size(20.dp), c)
                    Spacer(Modifier.height(2.dp))
                    // The selected tab shows accent colour with bold text, and the others use
                    // textSecondary with medium weight.
                    Text(label, color = c, fontSize = 10.5.sp, fontWeight = if (i == selectedIndex) FontWeight.Bold else FontWeight.Medium)
                }
            }
        }
    }
}

/** A choice chip: accent-filled when selected. */
@Composable
fun MorandiChoicePill(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so its size and padding sit outside the clip, the
    // fill and the click area.
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) Palette.accent else Palette.surfaceHigh)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Selected pills use onAccent text on the accent fill. Labels stay on one line.
        Text(label, color = if (selected) Palette.onAccent else Palette.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Text of a dialog button in the given colour. */
@Composable
fun TextCommand(text: String, color: Color) {
    // Only the weight and colour are set here; text size comes from the surrounding style.
    Text(text, color = color, fontWeight = FontWeight.SemiBold)
}

/** Dialog text in the palette's primary text colour, wrapping as the width needs. */
@Composable
fun AdaptiveText(text: String) {
    // No maxLines is set, so the text wraps to as many lines as it needs.
    Text(text, color = Palette.textPrimary)
}

/**
 * The standard back arrow at 22 dp in textPrimary.
 */
@Composable
fun BackIcon() {
    StudioIcon("back", Modifier.size(22.dp), Palette.textPrimary)
}

/** The styles screen's empty state, with one button that starts adding reference photos. */
@Composable
fun EmptyStyles(enabled: Boolean, modifier: Modifier = Modifier, onAdd: () -> Unit) {
    // The content is centred in the available space, with 24 dp padding on all sides.
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MorandiBadge("palette", Palette.accent, size = 56)
        Spacer(Modifier.height(14.dp))
        Text("还没有风格配方", color = Palette.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("选择 1–15 张参考照片，在本地提取色调配方", color = Palette.textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(18.dp))
        // The add button ignores taps while enabled is false.
        MorandiPrimaryButton("添加参考照片", onAdd, enabled = enabled)
    }
}

/** Shrinks the element a little while pressed, then runs onClick on release. */
fun Modifier.bentoClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // The interaction source is remembered, so the pressed state survives recomposition and drives
    // the scale below.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // The scale animates from 1 to 0.97 while pressed and back after release.
    val scale by animateFloatAsState(if (pressed) 0.97f else 1f, label = "bentoPress")
    // Scaling is done in graphicsLayer, so layout size stays fixed. With indication null there is
    // no ripple, and the shrink is the only press feedback.
    this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interactionSource = source, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
}

/**
 * A rounded border in color with a bright accentColor streak that runs around it. startAngle
 * is the streak's starting angle (degrees), so neighbouring cards don't move in step; loops
 * is how many streaks run at once (style overrides it when above 1); corner dots are drawn on the
 * corners whose index has the parity cornerDotParity (negative: none).
 */
fun Modifier.animatedStreamerBorder(
    cornerRadius: Dp,
    color: Color,
    accentColor: Color,
    width: Dp = 1.5.dp,
    startAngle: Float = 0f,
    loops: Int = 1,
    style: Int = 1,
    cornerDotParity: Int = -1,
): Modifier = composed {
    // The angle sweeps from 0 to 360 linearly every 6000 ms, then restarts, so each streak
    // completes one lap per cycle.
    val transition = rememberInfiniteTransition(label = "streamer")
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing), RepeatMode.Restart),
        label = "streamerAngle",
    )
    // A style above 1 overrides loops, and the count is never below 1. For example, style 1 with
    // loops 3 gives 3, style 4 gives 4, and loops 0 gives 1.
    val streaks = maxOf(1, if (style > 1) style else loops)
    drawWithContent {
        // The content is drawn first, so the border and glows paint over it.
        drawContent()
        val stroke = width.toPx()
        // The outline is inset by half the stroke, so the centred stroke stays fully inside the
        // bounds.
        val inset = stroke / 2f
        val w = size.width - stroke
        val h = size.height - stroke
        val outline = Path().apply {
            addRoundRect(RoundRect(Rect(Offset(inset, inset), Size(w, h)), CornerRadius(cornerRadius.toPx())))
        }
        // The base border is drawn in color at 45% alpha, which lets the full-strength accent
        // glows stand out.
        drawPath(outline, color.copy(alpha = 0.45f), style = Stroke(stroke))
        // Each streak is a soft accent glow at its point along the perimeter.
        val perimeter = 2 * (w + h)
        // Perimeter position = fraction of ((angle + startAngle) / 360 + k / streaks) mod 1, times
        // perimeter, so the streaks sit evenly spaced. For example, with w 100 and h 50 the
        // perimeter is 300; at angle 90 with two streaks, k 1 gives 0.75, so d = 225.
        repeat(streaks) { k ->
            var d = (((angle + startAngle) / 360f + k.toFloat() / streaks) % 1f) * perimeter
            // d is walked clockwise over the straight sides: along the top, down the right, back
            // along the bottom, then up the left. Continuing the example, d 225 falls in the third
            // branch, d becomes 75, and the glow sits on the bottom edge at x = inset + 25.
            val at = when {
                d < w -> Offset(inset + d, inset)
                d < w + h -> { d -= w; Offset(inset + w, inset + d) }
                d < 2 * w + h -> { d -= w + h; Offset(inset + w - d, inset + h) }
                else -> { d -= 2 * w + h; Offset(inset, inset + h - d) }
            }
            // The glow radius is six stroke widths, so the default 1.5 dp stroke gives a 9 dp
            // glow.
            val glow = stroke * 6f
            // A radial gradient fades from accentColor to transparent, so each streak is a soft
            // spot and not a hard dot.
            drawCircle(Brush.radialGradient(listOf(accentColor, accentColor.copy(alpha = 0f)), at, glow), glow, at)
        }
        // Corner dots sit 0.6 × cornerRadius in from the outer bounds. The indices run top-left 0,
        // top-right 1, bottom-right 2, bottom-left 3. Parity 0 marks top-left and bottom-right,
        // parity 1 marks the other two, and values of 2 or more match none. Each dot's radius
        // equals the stroke width.
        if (cornerDotParity >= 0) {
            val c = cornerRadius.toPx() * 0.6f
            listOf(Offset(c, c), Offset(size.width - c, c), Offset(size.width - c, size.height - c), Offset(c, size.height - c))
                .forEachIndexed { i, o -> if (i % 2 == cornerDotParity) drawCircle(accentColor.copy(alpha = 0.6f), stroke, o) }
        }
    }
}

/** Every name StudioIcon draws; other strings are glyphs drawn as text by the callers. */
val StudioIconNames = setOf(
    "aperture", "back", "chat", "check", "chevron_down", "compare", "gift", "help", "home_drafts",
    "home_storage", "home_style", "image", "info", "mist", "model", "moon", "palette", "refresh",
    "shield", "sliders", "sparkle", "split", "storage", "sun", "support", "user_plus",
    "tool_atmosphere", "tool_clone", "tool_curves", "tool_detail", "tool_geometry", "tool_hsl",
    "tool_lut", "tool_masks", "tool_presets", "tool_retouch", "tool_tone",
)

/** Line icons drawn in code by name on a 24×24 grid; an unknown name draws a small ring. */
@Composable
fun StudioIcon(name: String, modifier: Modifier = Modifier, tint: Color = Palette.textPrimary) {
    // The icon is drawn with Canvas, so it needs a size from its modifier to show anything.
    Canvas(modifier) {
        // One grid unit is a 24th of the shorter side, so every coordinate below is in 0–24 grid
        // units and scales with the icon. A non-square canvas draws from its top-left corner.
        val u = size.minDimension / 24f
        // All strokes are 1.8 grid units wide, with round caps and joins.
        val sw = Stroke(width = 1.8f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
        fun p(x: Float, y: Float) = Offset(x * u, y * u)
        // Coordinates are read as x, y pairs and joined into one open polyline. Callers close a
        // shape by repeating the first point at the end.
        fun line(vararg pts: Float) {
            val path = Path()
            path.moveTo(pts[0] * u, pts[1] * u)
            var i = 2
            while (i < pts.size) { path.lineTo(pts[i] * u, pts[i + 1] * u); i += 2 }
            drawPath(path, tint, style = sw)
        }
        // ring is stroked, dot is filled, and box strokes a rounded rectangle given as left, top,
        // right and bottom in grid units.
        fun ring(x: Float, y: Float, r: Float) = drawCircle(tint, r * u, p(x, y), style = sw)
        fun dot(x: Float, y: Float, r: Float) = drawCircle(tint, r * u, p(x, y))
        fun box(l: Float, t: Float, r: Float, b: Float, rad: Float) =
            drawRoundRect(tint, p(l, t), Size((r - l) * u, (b - t) * u), CornerRadius(rad * u), style = sw)
        // Some names share a drawing: home_storage and storage, home_style and palette, sliders
        // and tool_tone, sparkle and tool_presets. A new icon must also be added to
        // StudioIconNames, because callers use that set to choose between an icon and text.
        when (name) {
            "aperture" -> { ring(12f, 12f, 9f); for (k in 0 until 6) rotate(k * 60f, p(12f, 12f)) { line(12f, 3f, 15f, 11f) } }
            "back" -> line(15f, 5f, 8f, 12f, 15f, 19f)
            "chat" -> { box(3f, 5f, 21f, 17f, 4f); line(8f, 17f, 7f, 21f, 12f, 17f) }
            "check" -> line(5f, 12.5f, 10f, 17f, 19f, 7f)
            "chevron_down" -> line(6f, 9f, 12f, 15f, 18f, 9f)
            "compare" -> { box(3f, 5f, 21f, 19f, 3f); line(12f, 3f, 12f, 21f) }
            "gift" -> { box(4f, 10f, 20f, 20f, 2f); line(3f, 7f, 21f, 7f, 21f, 10f, 3f, 10f, 3f, 7f); line(12f, 7f, 12f, 20f); ring(9.5f, 5f, 2f); ring(14.5f, 5f, 2f) }
            "help" -> { ring(12f, 12f, 9f); line(9.5f, 9.5f, 10.5f, 7.5f, 13.5f, 7.5f, 14.5f, 9.5f, 12f, 12f, 12f, 13.5f); dot(12f, 16.8f, 1.1f) }
            "home_drafts" -> { box(5f, 3f, 19f, 21f, 2.5f); line(8.5f, 8f, 15.5f, 8f); line(8.5f, 12f, 15.5f, 12f); line(8.5f, 16f, 12.5f, 16f) }
            "home_storage", "storage" -> { box(3f, 4f, 21f, 10f, 2f); box(3f, 14f, 21f, 20f, 2f); dot(7f, 7f, 1f); dot(7f, 17f, 1f) }
            "home_style", "palette" -> { ring(12f, 12f, 9f); dot(8f, 10f, 1.3f); dot(12f, 7.5f, 1.3f); dot(16f, 10f, 1.3f); dot(14.5f, 15f, 1.3f) }
            "image" -> { box(3f, 5f, 21f, 19f, 3f); ring(8.5f, 9.5f, 1.6f); line(3f, 17f, 9f, 12f, 13f, 15.5f, 16f, 13f, 21f, 17f) }
            "info" -> { ring(12f, 12f, 9f); line(12f, 11f, 12f, 16.5f); dot(12f, 7.8f, 1.1f) }
            "mist" -> { line(4f, 8f, 20f, 8f); line(6f, 12f, 18f, 12f); line(4f, 16f, 20f, 16f) }
            "model" -> { box(6f, 6f, 18f, 18f, 3f); box(9.5f, 9.5f, 14.5f, 14.5f, 1f); line(9f, 2.5f, 9f, 6f); line(15f, 2.5f, 15f, 6f); line(9f, 18f, 9f, 21.5f); line(15f, 18f, 15f, 21.5f) }
            "moon" -> line(15f, 3.5f, 11f, 4.5f, 7.5f, 8f, 7f, 13f, 9.5f, 17.5f, 14f, 20f, 19f, 19f, 20.5f, 16f, 16f, 15f, 13f, 12f, 12.5f, 8f, 15f, 3.5f)
            "refresh" -> { line(19f, 5f, 19f, 10f, 14f, 10f); line(19f, 10f, 16.5f, 6.5f, 12f, 5f, 7.5f, 6.5f, 5f, 11f, 6f, 15.5f, 9.5f, 18.5f, 14f, 19f, 18f, 16.5f) }
            "shield" -> { line(12f, 3f, 19.5f, 6f, 19f, 12f, 16.5f, 17f, 12f, 21f, 7.5f, 17f, 5f, 12f, 4.5f, 6f, 12f, 3f); line(9f, 12f, 11f, 14f, 15f, 10f) }
            "sliders", "tool_tone" -> { line(4f, 7f, 20f, 7f); line(4f, 17f, 20f, 17f); dot(9f, 7f, 2.3f); dot(15f, 17f, 2.3f) }
            "sparkle", "tool_presets" -> line(12f, 3f, 13.8f, 10.2f, 21f, 12f, 13.8f, 13.8f, 12f, 21f, 10.2f, 13.8f, 3f, 12f, 10.2f, 10.2f, 12f, 3f)
            "split" -> { box(3f, 5f, 21f, 19f, 3f); line(12f, 5f, 12f, 19f); line(9f, 12f, 7f, 12f); line(15f, 12f, 17f, 12f) }
            "sun" -> { ring(12f, 12f, 4f); for (k in 0 until 8) rotate(k * 45f, p(12f, 12f)) { line(12f, 2.5f, 12f, 4.5f) } }
            "support" -> { ring(12f, 12f, 8.5f); ring(12f, 12f, 3.5f); line(6f, 6f, 9.5f, 9.5f); line(18f, 6f, 14.5f, 9.5f); line(6f, 18f, 9.5f, 14.5f); line(18f, 18f, 14.5f, 14.5f) }
            "user_plus" -> { ring(10f, 8f, 3.5f); line(3f, 20f, 4f, 16f, 7f, 14f, 13f, 14f, 16f, 16f, 17f, 20f); line(19f, 7f, 19f, 13f); line(16f, 10f, 22f, 10f) }
            "tool_atmosphere" -> { ring(12f, 12f, 8f); line(4f, 12f, 20f, 12f); line(6f, 8f, 18f, 8f); line(6f, 16f, 18f, 16f) }
            "tool_clone" -> { ring(8f, 9f, 4f); ring(16f, 15f, 4f); line(11f, 12f, 13f, 12f) }
            "tool_curves" -> { box(3f, 3f, 21f, 21f, 2f); line(5f, 19f, 9f, 17f, 12f, 12f, 15f, 7f, 19f, 5f) }
            "tool_detail" -> { ring(10.5f, 10.5f, 6f); line(15f, 15f, 20f, 20f) }
            "tool_geometry" -> { line(7f, 3f, 7f, 17f, 21f, 17f); line(3f, 7f, 17f, 7f, 17f, 21f) }
            "tool_hsl" -> { ring(9f, 9f, 5f); ring(15f, 9f, 5f); ring(12f, 14.5f, 5f) }
            "tool_lut" -> { box(4f, 4f, 20f, 20f, 2f); line(4f, 9.3f, 20f, 9.3f); line(4f, 14.7f, 20f, 14.7f); line(9.3f, 4f, 9.3f, 20f); line(14.7f, 4f, 14.7f, 20f) }
            "tool_masks" -> { ring(12f, 12f, 8.5f); line(12f, 3.5f, 12f, 20.5f); drawArc(tint, 90f, 180f, true, p(3.5f, 3.5f), Size(17f * u, 17f * u)) }
            "tool_retouch" -> { ring(12f, 10f, 5f); line(5f, 21f, 7f, 17f, 12f, 15f, 17f, 17f, 19f, 21f) }
            else -> ring(12f, 12f, 3f)
        }
    }
}
