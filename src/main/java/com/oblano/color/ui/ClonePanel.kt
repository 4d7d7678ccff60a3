/*
 * Provides the manual clone retouch UI: a control panel and a full-size gesture canvas that share
 * one mutable CloneTools state (selecting, navigating, source, radius, hardness). The panel edits
 * those fields and can clear vm.params.repairs after a confirmation dialog. The gesture layer
 * reads them to decide whether a touch picks a source point or paints a stroke. Touch positions go
 * from screen to image via the viewport, then through RetouchMapping.toSource into 0..1 source
 * coordinates. A finished stroke is appended to repairs only if it stayed on the photo, within
 * point limits, and nothing else changed meanwhile.
 */
package com.oblano.color.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.engine.ImageViewport
import com.oblano.color.engine.RetouchMapping
import com.oblano.color.model.CloneStroke
import com.oblano.color.model.MaskPoint
import com.oblano.color.vm.EditorViewModel
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

@Composable
fun ClonePanel(vm: EditorViewModel, tools: CloneTools) {
    // Local flag for the clear dialog; confirming replaces repairs with an empty list in a copy of
    // the current params.
    var confirmClear by remember { mutableStateOf(false) }
    if (confirmClear) {
        AlertDialog(onDismissRequest = { confirmClear = false }, confirmButton = {
            TextButton(onClick = { confirmClear = false; vm.updateParams(vm.params.copy(repairs = emptyList()), true) }) { Text("清空") }
        }, dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } }, title = { Text("清空手动仿制") }, text = { Text("将移除当前照片未导出的全部手动仿制笔迹。") })
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 4.dp)
    ) {
        SectionLabel("手动仿制")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Choosing a new source also leaves navigation mode, so the next tap on the photo is
            // taken as a source pick.
            TextAction(if (tools.selecting) "请点选源点" else "重选源点", emphasized = tools.selecting) { tools.selecting = true; tools.navigating = false }
            TextAction(if (tools.navigating) "返回笔刷" else "缩放 / 移动") { tools.navigating = !tools.navigating }
            // The second argument depends on whether any repair strokes exist.
            TextAction("清空", !vm.params.repairs.isEmpty()) { confirmClear = true }
        }
        val source = tools.source
        val status = when {
            tools.navigating -> "已完成 ${vm.params.repairs.size} 笔 · 双指缩放或拖动，完成后点“返回笔刷”。"
            // Source coordinates are 0..1 fractions shown as percentages, e.g. x = 0.4235 gives
            // "42.4%"; Locale.US keeps the decimal point regardless of device locale.
            !tools.selecting && source != null -> "源点 ${"%.1f%% / %.1f%%".format(Locale.US, source.x * 100, source.y * 100)} · 已完成 ${vm.params.repairs.size} 笔"
            else -> "已完成 ${vm.params.repairs.size} 笔 · 先点选干净的源点，再涂抹需要覆盖的区域。"
        }
        Text(status, color = Palette.textSecondary, fontSize = 12.sp, lineHeight = 18.sp)
        // The slider works in percent of the short edge as a diameter, so radius is multiplied by
        // 200; the default 5 maps back to the reset radius of 0.025.
        ParamSlider("笔刷直径", tools.radius * 200, Modifier, CloneStroke.MIN_RADIUS * 200..CloneStroke.MAX_RADIUS * 200, 5f, "%.1f%%".format(Locale.US, tools.radius * 200), scale = 1f, unit = "%", onValueChange = { tools.radius = it / 200 }, onValueChangeFinished = {}, onReset = { tools.radius = 0.025f })
        // Hardness is stored as 0..1 and shown as 0..100; the default 65 matches the reset value
        // 0.65.
        ParamSlider("笔刷硬度", tools.hardness * 100f, Modifier, 0f..100f, 65f, "${(tools.hardness * 100).toInt()}%", scale = 1f, unit = "%", onValueChange = { tools.hardness = it / 100 }, onValueChangeFinished = {}, onReset = { tools.hardness = 0.65f })
        Text("每笔固定源偏移，松手后应用；顶部撤销可退回整笔。只从原图取样，越界部分不覆盖。笔刷直径按原图短边计算。\n这是手动复制纹理，不是自动祛痘或智能融合。笔迹仅保留在本照片草稿，不进入预设或风格备份。", color = Palette.textTertiary, fontSize = 11.sp, lineHeight = 16.sp)
    }
}

@Composable
fun CloneGestureLayer(vm: EditorViewModel, tools: CloneTools, viewport: ImageViewport) {
    // rememberUpdatedState lets the long-running gesture coroutine read the latest viewport and
    // retouch settings without restarting pointerInput, whose keys do not include them.
    val currentViewport = rememberUpdatedState(viewport)
    val currentRetouch = rememberUpdatedState(vm.params.retouch)
    val pathPoints = remember { mutableStateOf(emptyList<MaskPoint>()) }
    val strokeOffset = remember { mutableStateOf(MaskPoint(0f, 0f)) }
    val accent = Palette.accent
    // The gesture handler restarts whenever the photo or the selecting or navigating flags change.
    Canvas(Modifier.fillMaxSize().pointerInput(vm, vm.imagePath, tools.selecting, tools.navigating) {
        awaitEachGesture {
            val down = awaitFirstDown()
            // Viewport, retouch, path and params are captured once per gesture; the path and
            // params are compared again on release.
            val viewport = currentViewport.value
            val retouch = currentRetouch.value
            val startingPath = vm.imagePath
            val startingParams = vm.params
            val aspect = viewport.imageWidth.toFloat() / viewport.imageHeight
            // Maps a screen position to source-image coordinates, or null when it falls outside the photo.
            fun activeToSource(position: Offset): MaskPoint? {
                val output = viewport.toImage(position.x, position.y) ?: return null
                val source = RetouchMapping.toSource(output, retouch, aspect)
                // Points that map outside the 0..1 source square count as off the photo.
                return if (source.x in 0f..1f && source.y in 0f..1f) source else null
            }
            // A touch that starts off the photo is ignored entirely.
            val downSource = activeToSource(down.position) ?: return@awaitEachGesture
            // Painting needs a chosen source and no pending selection; otherwise the gesture only
            // picks a source.
            val painting = !tools.selecting && tools.source != null
            // Trail points already used by all strokes.
            val existingTrail = startingParams.repairs.sumOf { it.points.size }
            val trailBudget = CloneStroke.MAX_TOTAL_POINTS - existingTrail
            // Refuses to start a stroke when the stroke count limit is reached or no trail points
            // remain in the shared budget.
            if (painting && (startingParams.repairs.size >= CloneStroke.MAX_STROKES || trailBudget == 0)) {
                vm.setMessage("仿制笔迹已达上限，请撤销或清空后继续"); return@awaitEachGesture
            }
            val radius = tools.radius; val hardness = tools.hardness
            // While picking, the source falls back to the touch point itself, making the offset
            // zero.
            val source = tools.source ?: downSource
            // The source offset stays fixed for the whole stroke.
            strokeOffset.value = MaskPoint(source.x - downSource.x, source.y - downSource.y)
            var points = listOf(downSource)
            // Consuming the down event keeps other handlers from acting on this gesture.
            down.consume()
            try {
                if (painting) pathPoints.value = points
                var accepted = true; while (true) {
                    // A second finger ends the gesture without applying anything; the finally
                    // block clears the preview.
                    val event = awaitPointerEvent(); if (event.changes.count { it.pressed } > 1) break
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    // If another handler consumed this pointer, the stroke is abandoned.
                    if (change.isConsumed) break
                    val activePoint = activeToSource(change.position)
                    // Once the finger leaves the photo, accepted stays false for the rest of the
                    // gesture, so later points are neither added nor applied.
                    if (activePoint == null) accepted = false
                    if (painting && activePoint != null && accepted && activePoint != points.last()) {
                        val last = points.last()
                        // Distance is measured in image pixels, e.g. a 0.001 x step on a 4000 px
                        // wide image is 4 px; steps under half a pixel are skipped.
                        val distance = hypot((activePoint.x - last.x) * viewport.imageWidth, (activePoint.y - last.y) * viewport.imageHeight)
                        if (distance >= 0.5f) {
                            // The per-stroke cap is the smaller of MAX_POINTS and the remaining
                            // total budget; hitting it cancels the whole stroke rather than
                            // truncating it.
                            if (points.size >= minOf(CloneStroke.MAX_POINTS, trailBudget)) {
                                accepted = false
                                vm.setMessage("单笔轨迹已达上限，本笔已取消，请分段涂抹")
                            }
                            else { points = points + activePoint; pathPoints.value = points }
                        }
                    }
                    change.consume()
                    if (!change.pressed) {
                        // Apply only if the photo and its params did not change during the stroke.
                        if (accepted && vm.imagePath == startingPath && vm.params == startingParams) {
                            // A pick stores the release-time down point as the source and leaves
                            // selection mode; moving off the photo during the pick drops it.
                            if (!painting) { tools.source = downSource; tools.selecting = false; break }
                            // The new stroke is appended to the params captured at gesture start,
                            // together with the brush settings read when the touch began.
                            vm.updateParams(startingParams.copy(repairs = startingParams.repairs + CloneStroke(points, strokeOffset.value, radius, hardness)), true)
                            break
                        }
                        if (!accepted) vm.setMessage("轨迹超出照片或笔迹上限，本笔未应用")
                        break
                    }
                }
            } finally { pathPoints.value = emptyList() }
        }
    }) {
        // Drawing inverts the gesture mapping: source point to output through toOutput, then to
        // screen through the viewport.
        val aspect = viewport.imageWidth.toFloat() / viewport.imageHeight
        fun screenOffset(point: MaskPoint) = viewport.toScreen(RetouchMapping.toOutput(point, vm.params.retouch, aspect)).let { Offset(it.x, it.y) }
        val source = tools.source
        val trailTip = pathPoints.value.lastOrNull()
        // During a stroke the marker follows the trail tip plus the fixed offset, e.g. tip (0.5,
        // 0.5) with offset (-0.1, 0.05) gives (0.4, 0.55); otherwise it shows the stored source.
        val previewSource = trailTip?.let { MaskPoint(it.x + strokeOffset.value.x, it.y + strokeOffset.value.y) } ?: source
        // Clipping keeps the trail, marker and outline inside the displayed photo area.
        clipRect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height) {
            if (pathPoints.value.isNotEmpty()) {
                val path = Path(); pathPoints.value.forEachIndexed { index, point ->
                    val offset = screenOffset(point); if (index == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
                }
                drawPath(path, accent, style = Stroke(2.dp.toPx()))
            }
            // The source marker is drawn only when it lies on the photo.
            if (previewSource != null && previewSource.x in 0f..1f && previewSource.y in 0f..1f) {
                val center = screenOffset(previewSource)
                drawCircle(Color.White, 7.dp.toPx(), center, style = Stroke(2.dp.toPx()))
                drawLine(accent, center - Offset(11.dp.toPx(), 0f), center + Offset(11.dp.toPx(), 0f), 1.dp.toPx())
                drawLine(accent, center - Offset(0f, 11.dp.toPx()), center + Offset(0f, 11.dp.toPx()), 1.dp.toPx())
                // A faint line links the sampled source to the point being painted.
                if (trailTip != null) drawLine(Color.White.copy(alpha = 0.6f), center, screenOffset(trailTip), 1.dp.toPx())
            }
            if (trailTip != null) {
                // Brush outline around the current trail point.
                val circle = Path()
                // Brush radius in image pixels, relative to the short edge, e.g. 0.025 × min(4000,
                // 3000) = 75 px.
                val radius = tools.radius * minOf(viewport.imageWidth, viewport.imageHeight)
                // Indices 0 to 48 give 49 points, so the last point repeats angle 2π and closes
                // the outline. Dividing by width and height turns the pixel radius into per-axis
                // fractions, keeping the circle round in image pixels before the retouch mapping
                // is applied.
                for (index in 0..48) {
                    val angle = index * Math.PI * 2 / 48
                    val point = screenOffset(MaskPoint(trailTip.x + cos(angle).toFloat() * radius / viewport.imageWidth, trailTip.y + sin(angle).toFloat() * radius / viewport.imageHeight))
                    if (index == 0) circle.moveTo(point.x, point.y) else circle.lineTo(point.x, point.y)
                }
                drawPath(circle, Color.White, style = Stroke(1.5f.dp.toPx()))
            }
        }
    }
}
