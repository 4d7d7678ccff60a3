/*
 * Provides the Compose controls used by the editing panels: a labelled parameter slider with reset
 * and exact-entry dialog, pill text buttons, a press-and-hold compare button, section headings,
 * segmented tabs and a scrolling tool tab row. ParamSlider holds no value of its own: the caller
 * passes value in, receives changes through onValueChange, and gets onValueChangeFinished at the
 * end of a drag or before the dialog opens. Typed values go from ParameterInputDialog through
 * confirmParameterInput to ParameterInput.submit, which reports whether the dialog may close. All
 * colours come from Palette, and several controls give haptic feedback through
 * LocalHapticFeedback.
 */
package com.oblano.color.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Multiplies by scale, rounds to the nearest whole number and adds "+" only to positive results,
 * so zero and negatives use plain toString. Example with scale 100: 0.257 gives 25.7, then 26,
 * then "+26"; -0.004 gives -0.4, which rounds to 0 and prints "0". A NaN value makes roundToInt
 * throw.
 */
fun formatSigned(value: Float, scale: Int = 100): String {
    val scaled = (value * scale).roundToInt()
    return if (scaled > 0) "+$scaled" else scaled.toString()
}

/**
 * Shared by the confirm button and the keyboard Done action. Done is not disabled by an invalid
 * entry, so the valid check here is what stops it. Text still equal to the prefilled value closes
 * through onDismiss instead of onConfirm, so confirming untouched text submits nothing.
 */
private fun confirmParameterInput(
    valid: Boolean,
    initial: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    field: MutableState<TextFieldValue>,
) {
    if (!valid) return
    if (field.value.text == initial) onDismiss() else onConfirm(field.value.text)
}

/**
 * Besides dragging, the value can be reset by double-tapping the label or tapping the ↺ button,
 * and set exactly by tapping the value text. Both reset paths call onReset only while the value is
 * modified.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ParamSlider(
    label: String,
    value: Float,
    modifier: Modifier = Modifier,
    range: ClosedFloatingPointRange<Float> = -1f..1f,
    defaultValue: Float = 0f,
    valueText: String = formatSigned(value),
    step: Float = 0f,
    scale: Float = 100f,
    unit: String = "",
    trackColors: List<Color>? = null,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    onReset: () -> Unit,
) {
    // Keyed by label, so the open flag survives configuration changes but starts closed again if
    // the same slot shows a different parameter.
    var dialog by rememberSaveable(label) { mutableStateOf(false) }
    // Rebuilt only when range, scale or unit change; the dialog uses it to format, parse and
    // submit typed values.
    val input = remember(range, scale, unit) { ParameterInput(range, scale, unit) }
    val haptics = LocalHapticFeedback.current
    // The same source is passed to the Slider, so dragging is true only during a real drag
    // gesture. It enlarges the thumb, shows the halo and pauses the lastPosition sync below.
    val dragSource = remember { MutableInteractionSource() }
    val dragging by dragSource.collectIsDraggedAsState()
    // Holds the previous position reported by the slider, for the crossing test. It starts from
    // the value present on first composition, and outside a drag it follows the value, so a reset
    // or typed value leaves no stale position.
    var lastPosition by remember { mutableFloatStateOf(value) }
    // Runs after every composition. During a drag, lastPosition is written only in onValueChange,
    // so it keeps the raw thumb position instead of the step-snapped value the caller sends back.
    SideEffect { if (!dragging) lastPosition = value }
    // Differences up to 0.0001 count as unmodified, so float noise near the default does not light
    // the dot, tint the value box or enable reset.
    val modified = abs(value - defaultValue) > 0.0001f
    val thumbSize = if (dragging) 20.dp else 18.dp
    Column(modifier.fillMaxWidth().padding(vertical = 2.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier.width(92.dp).clip(RoundedCornerShape(6.dp))
                    // Double-tapping the label resets a modified value
                    .combinedClickable(
                        onClick = {},
                        onDoubleClick = {
                            if (modified) {
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                onReset()
                            }
                        },
                    )
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot is transparent rather than removed when unmodified, so it keeps its
                // space and the label does not shift when the state changes.
                Box(Modifier.size(5.dp).background(if (modified) Palette.accent else Color.Transparent, CircleShape))
                Spacer(Modifier.width(5.dp))
                Text(
                    label,
                    color = if (modified) Palette.textPrimary else Palette.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = if (modified) FontWeight.Medium else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Takes the free width, pushing the value box and reset button to the right end of the
            // row.
            Spacer(Modifier.weight(1f))
            Text(
                text = valueText,
                modifier = Modifier.width(74.dp)
                    .semantics(mergeDescendants = false) { contentDescription = "精确调整$label" }
                    .clip(RoundedCornerShape(9.dp))
                    .background(
                        if (modified) Palette.accent.copy(alpha = 0.12f) else Palette.surfaceSunken,
                        RoundedCornerShape(9.dp),
                    )
                    .border(
                        0.5.dp,
                        if (modified) Palette.accent.copy(alpha = 0.35f) else Palette.divider.copy(alpha = 0.6f),
                        RoundedCornerShape(9.dp),
                    )
                    .clickable {
                        // The current change is reported as finished before the dialog opens, so a
                        // typed value arrives later as its own change.
                        onValueChangeFinished()
                        dialog = true
                    }
                    .padding(horizontal = 7.dp, vertical = 4.dp),
                color = if (modified) Palette.accent else Palette.textTertiary,
                fontSize = 12.sp,
                fontWeight = if (modified) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
            )
            Spacer(Modifier.width(4.dp))
            // When the value is unmodified the clickable is disabled, so taps do nothing and the
            // glyph is drawn faded.
            Box(
                modifier = Modifier.size(24.dp).clip(CircleShape)
                    .semantics(mergeDescendants = false) { contentDescription = "重置$label" }
                    .clickable(enabled = modified, role = Role.Button) {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onReset()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text("↺", color = if (modified) Palette.accent else Palette.textTertiary.copy(alpha = 0.35f), fontSize = 13.sp)
            }
        }
        // The step snap in onValueChange rounds to the nearest multiple. Example: step 0.05 and
        // raw 0.137 give 0.137 / 0.05 = 2.74, which rounds to 3, so 0.15 is sent. With step 0 the
        // raw position passes through unchanged.
        Slider(
            value = value,
            onValueChange = {
                val span = (range.endInclusive - range.start).coerceAtLeast(0.00001f)
                // Tick when the thumb lands on or crosses the default value
                val crossesDefault = (lastPosition - defaultValue) * (it - defaultValue) <= 0f
                if (crossesDefault &&
                    abs(lastPosition - it) > span * 0.002f &&
                    abs(lastPosition - defaultValue) > 0.0001f
                ) {
                    // Three checks must hold. Example with range -1..1 and default 0: moving from
                    // 0.05 to -0.02 gives a product of -0.001 (on or across the default), a move
                    // of 0.07 above span * 0.002 = 0.004, and a last position off the default, so
                    // it ticks. Leaving a position exactly at the default also makes the product
                    // 0, but the third check blocks it, so only arriving at or crossing the
                    // default ticks.
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
                lastPosition = it
                // A positive step snaps the reported value to its multiples (step 1 gives whole numbers).
                onValueChange(if (step > 0f) (it / step).roundToInt() * step else it)
            },
            onValueChangeFinished = onValueChangeFinished,
            valueRange = range,
            modifier = Modifier.fillMaxWidth().height(28.dp).semantics { contentDescription = label },
            interactionSource = dragSource,
            colors = SliderDefaults.colors(
                thumbColor = Palette.accent,
                activeTrackColor = Palette.accent,
                inactiveTrackColor = Palette.surfaceHigh,
            ),
            thumb = {
                Box(contentAlignment = Alignment.Center) {
                    // The translucent halo is drawn only while dragging, behind the ring drawn
                    // next.
                    if (dragging) {
                        Box(
                            Modifier.size(30.dp).background(Palette.accent.copy(alpha = 0.22f), CircleShape),
                        )
                    }
                    Box(
                        Modifier.size(thumbSize).background(Palette.surface, CircleShape)
                            .border(if (dragging) 3.dp else 2.5.dp, Palette.accent, CircleShape),
                    )
                }
            },
            track = { position -> ParamSliderTrack(range, value, defaultValue, trackColors) },
        )
    }
    // The dialog closes on confirm only when submit reports true; otherwise it stays open with the
    // entered text for correction.
    if (dialog) {
        ParameterInputDialog(
            label = label,
            value = value,
            input = input,
            onDismiss = { dialog = false },
            onConfirm = { raw ->
                if (input.submit(raw, value, onValueChange, onValueChangeFinished)) dialog = false
            },
        )
    }
}

/**
 * The slider's track: a thin rail (a gradient when trackColors is given) with the span between the
 * default value and the current value filled in the accent colour.
 */
@Composable
private fun ParamSliderTrack(range: ClosedFloatingPointRange<Float>, value: Float, defaultValue: Float, trackColors: List<Color>?) {
    // The colours are read here in composition and captured by the draw lambda below.
    val rail = Palette.surfaceHigh
    val accent = Palette.accent
    Canvas(Modifier.fillMaxWidth().height(4.dp)) {
        // The floor on span avoids division by zero when the range is empty.
        val span = (range.endInclusive - range.start).coerceAtLeast(0.00001f)
        // Maps a value to a pixel offset along the track, clamping out-of-range values to the
        // ends. Example: range -1..1 and width 200 px give 0.5 → (1.5 / 2) × 200 = 150 px.
        fun x(v: Float) = ((v.coerceIn(range.start, range.endInclusive) - range.start) / span) * size.width
        val r = CornerRadius(size.height / 2f)
        // A gradient needs at least two colours; with fewer, the plain rail and accent fill are
        // drawn. Gradient tracks show no fill.
        if (trackColors != null && trackColors.size >= 2) {
            drawRoundRect(Brush.horizontalGradient(trackColors), cornerRadius = r)
        } else {
            drawRoundRect(rail, cornerRadius = r)
            // The fill runs from the default to the value on either side. Example: default 0,
            // value -0.5 and width 200 give a = 50 and b = 100. When the value equals the default,
            // the width is zero and nothing shows.
            val a = minOf(x(defaultValue), x(value))
            val b = maxOf(x(defaultValue), x(value))
            drawRoundRect(accent, Offset(a, 0f), Size(b - a, size.height), r)
        }
    }
}

@Composable
private fun ParameterInputDialog(
    label: String,
    value: Float,
    input: ParameterInput,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Remembered without keys, so it keeps the text of the value at the time the dialog opened,
    // even if value changes later. Both the button label and confirmParameterInput compare against
    // it.
    val initial = remember { input.format(value) }
    // Starts with the whole text selected, so the first keystroke replaces the prefilled value.
    // The saver keeps text and selection across configuration changes.
    val field = rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(initial, selection = TextRange(0, initial.length)))
    }
    val focus = remember { FocusRequester() }
    // Recomputed on every recomposition. It drives the field's error state, the confirm button's
    // enabled flag and the guard in confirmParameterInput.
    val valid = input.parse(field.value.text) != null
    // The Unit key makes focus be requested once, when the dialog first enters composition, so the
    // keyboard opens on the field.
    LaunchedEffect(Unit) { focus.requestFocus() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = valid,
                onClick = { confirmParameterInput(valid, initial, onDismiss, onConfirm, field) },
            ) {
                // The label shows whether confirming will only close the dialog (text unchanged)
                // or submit the text.
                Text(if (field.value.text == initial) "关闭" else "确定")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(text = "精确调整$label") },
        text = {
            Column {
                // The supporting text shows both range ends through input.format, in the same form
                // the user is asked to type.
                OutlinedTextField(
                    value = field.value,
                    onValueChange = { field.value = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    label = { Text("输入调整值") },
                    singleLine = true,
                    isError = !valid,
                    supportingText = { Text("范围：${input.format(input.range.start)} 至 ${input.format(input.range.endInclusive)}") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { confirmParameterInput(valid, initial, onDismiss, onConfirm, field) },
                    ),
                )
                Text(
                    text = "确认后应用，取消保留原值。",
                    color = Palette.textSecondary,
                    fontSize = 12.sp,
                )
            }
        },
    )
}

/**
 * The enabled state only changes the text colour and clickability; background and border depend
 * only on emphasized. A disabled button uses the faded tertiary colour even when emphasized. The
 * 999.dp corner radius is clamped to half the height, which gives a pill.
 */
@Composable
fun TextAction(text: String, enabled: Boolean = true, emphasized: Boolean = false, color: Color = Palette.accent, onClick: () -> Unit) {
    val foreground = when {
        !enabled -> Palette.textTertiary.copy(alpha = 0.5f)
        emphasized -> color
        else -> Palette.textPrimary
    }
    val shape = RoundedCornerShape(999.dp)
    Surface(
        modifier = Modifier.clip(shape).clickable(enabled = enabled, onClick = onClick),
        shape = shape,
        color = if (emphasized) color.copy(alpha = 0.13f) else Palette.surfaceHigh,
        border = if (emphasized) BorderStroke(1.dp, color.copy(alpha = 0.42f)) else BorderStroke(1.dp, Palette.cardBorder),
    ) {
        Text(
            text,
            color = foreground,
            fontSize = 12.sp,
            fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}

/**
 * Reports true while the button is held and enabled, and false on release. The empty click handler
 * exists only to produce press interactions. The effect is keyed only on pressed, so a change of
 * enabled by itself sends nothing.
 */
@Composable
fun HoldAction(text: String, onHoldChange: (Boolean) -> Unit, enabled: Boolean = true) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Reruns on each change of pressed and reports the new state, so the caller gets one true on
    // press and one false on release.
    LaunchedEffect(pressed) { onHoldChange(pressed && enabled) }
    // With indication disabled, the pressed feedback comes entirely from the accent fill, border,
    // icon and text colours below.
    Surface(
        modifier = Modifier.clip(RoundedCornerShape(12.dp))
            .clickable(interactionSource = interaction, indication = null, enabled = enabled) { },
        shape = RoundedCornerShape(12.dp),
        color = if (pressed) Palette.accent.copy(alpha = 0.22f) else Palette.surfaceHigh,
        border = BorderStroke(1.dp, if (pressed) Palette.accent else Palette.cardBorder),
    ) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            StudioIcon("compare", Modifier.size(14.dp), if (pressed) Palette.accent else Palette.textSecondary)
            Text(text, color = if (pressed) Palette.accent else Palette.textSecondary, fontSize = 12.sp, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
fun SectionLabel(text: String) {
    // The short accent bar is drawn with CircleShape, which rounds its ends.
    Row(Modifier.padding(top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(2.5.dp).height(12.dp).background(Palette.accent, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(text, color = Palette.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall, letterSpacing = 0.4.sp)
    }
}

@Composable
fun SegmentedTabs(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Segments share the width equally through weight(1f). A selected index outside the labels
    // highlights no segment.
    Row(
        modifier = Modifier.fillMaxWidth().background(Palette.surfaceSunken, RoundedCornerShape(14.dp)).border(1.dp, Palette.cardBorder, RoundedCornerShape(14.dp)).padding(3.5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        labels.forEachIndexed { i, label ->
            val isSelected = i == selected
            // Animates the segment background over 150 ms, so a tapped segment fades in and the
            // previous one fades out.
            val bg by animateColorAsState(if (isSelected) Palette.surface else Color.Transparent, label = "segBg", animationSpec = tween(150))
            Surface(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).clickable { onSelect(i) },
                shape = RoundedCornerShape(10.dp),
                color = bg,
                border = if (isSelected) BorderStroke(1.dp, Palette.accent.copy(alpha = 0.42f)) else null,
            ) {
                Box(Modifier.padding(horizontal = 6.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
                    Text(label, color = if (isSelected) Palette.accent else Palette.textSecondary, fontSize = 12.sp, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium)
                }
            }
        }
    }
}

/**
 * icons and hasEdits are matched to tabs by index; missing lists or entries give no icon and no
 * edit mark, through getOrNull.
 */
@Composable
fun ToolTabRow(tabs: List<String>, selected: Int, onSelect: (Int) -> Unit, icons: List<String>? = null, hasEdits: List<Boolean>? = null) {
    val listState = rememberLazyListState()
    val haptics = LocalHapticFeedback.current
    // 自动滚动，确保选中项完全可见（左侧保留一点"上一项"提示）
    LaunchedEffect(selected) {
        // Scrolls so the tab before the selected one is first in view. Example: selected 3 scrolls
        // to item 2, and selected 0 stays at 0. An index outside tabs does not scroll.
        if (selected in tabs.indices) listState.animateScrollToItem((selected - 1).coerceAtLeast(0))
    }
    LazyRow(
        Modifier.fillMaxWidth()
            .selectableGroup()
            .padding(vertical = 6.dp),
        state = listState,
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        itemsIndexed(tabs) { i, label ->
            ToolTabItem(
                label = label,
                icon = icons?.getOrNull(i),
                isSelected = i == selected,
                hasEdit = (hasEdits?.getOrNull(i)) == true,
                modifier = Modifier,
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onSelect(i)
                },
            )
        }
    }
}

/**
 * Draws one tab in one of three states: selected (accent pill, border, 16 dp indicator), edited
 * (stronger text, 5 dp indicator, dot on the icon) or plain (no pill, no indicator). Colour and
 * indicator changes are animated.
 */
@Composable
private fun ToolTabItem(
    label: String,
    icon: String?,
    isSelected: Boolean,
    hasEdit: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val contentColor by animateColorAsState(
        when { isSelected -> Palette.accent; hasEdit -> Palette.textPrimary; else -> Palette.textSecondary },
        tween(160), label = "tabContent"
    )
    // Unselected tabs get a transparent pill and a zero-width border, so only the selected tab
    // shows a filled outline.
    val pillBg by animateColorAsState(if (isSelected) Palette.accent.copy(alpha = 0.14f) else Color.Transparent, tween(160), label = "tabPill")
    val indicatorW by animateDpAsState(
        when { isSelected -> 16.dp; hasEdit -> 5.dp; else -> 0.dp },
        tween(180), label = "tabIndicator"
    )
    Column(
        modifier.clip(RoundedCornerShape(14.dp))
            .background(pillBg, RoundedCornerShape(14.dp))
            .border(if (isSelected) 1.dp else 0.dp, if (isSelected) Palette.accent.copy(alpha = 0.38f) else Color.Transparent, RoundedCornerShape(14.dp))
            .selectable(selected = isSelected, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Without an icon, the dot and the icon spacing are left out, and edits show only through
        // text weight and the indicator.
        icon?.let {
            Box(contentAlignment = Alignment.TopStart) {
                StudioIcon(it, Modifier.size(18.dp), contentColor)
                // The dot is hidden on the selected tab, whose longer indicator already marks it.
                if (hasEdit && !isSelected) {
                    Box(Modifier.align(Alignment.TopEnd).size(5.dp).background(Palette.accent, CircleShape))
                }
            }
            Spacer(Modifier.height(4.dp))
        }
        Text(
            label,
            color = when {
                // The label is one step lighter than the icon for each state, using primary,
                // secondary and tertiary text colours.
                isSelected -> Palette.textPrimary
                hasEdit -> Palette.textSecondary
                else -> Palette.textTertiary
            },
            fontSize = 10.sp,
            fontWeight = if (isSelected || hasEdit) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.labelMedium,
            softWrap = false,
            maxLines = 1,
        )
        Spacer(Modifier.height(3.dp))
        // The indicator width animates between 16, 5 and 0 dp; at 0 dp the bar is invisible but
        // the 3 dp spacer above still keeps the tab height the same.
        Box(Modifier.size(width = indicatorW, height = 2.5.dp).background(if (isSelected) Palette.accent else Palette.accent.copy(alpha = 0.7f), CircleShape))
    }
}
