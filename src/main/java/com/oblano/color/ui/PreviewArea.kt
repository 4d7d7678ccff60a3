package com.oblano.color.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.engine.Histogram
import com.oblano.color.engine.ImageViewport
import com.oblano.color.engine.RetouchMapping
import com.oblano.color.model.MaskKind
import com.oblano.color.model.MaskPoint
import com.oblano.color.vm.EditorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The photo with the editor's gesture layers. The GPU renderer (engine.PreviewRenderer) needs
 * OpenGL, which this host lacks, so the decoded preview is drawn as an image in the place
 * [ImageViewport] gives it; every gesture layer maps through the same viewport.
 */
@Composable
internal fun PreviewArea(
    vm: EditorViewModel,
    comparing: Boolean,
    splitActive: Boolean,
    splitX: Float,
    onSplitChange: (Float) -> Unit,
    zoom: Float,
    pan: Offset,
    maskActive: Boolean,
    retouchActive: Boolean,
    cropActive: Boolean,
    cloneActive: Boolean,
    relightActive: Boolean,
    maskTools: MaskTools,
    cropTools: CropTools,
    cloneTools: CloneTools,
    onTransform: (Float, Offset) -> Unit,
) {
    val bitmap = vm.preview
    // The renderer reported the histogram of its graded frame; here it is taken from the preview.
    LaunchedEffect(bitmap) {
        if (bitmap != null) vm.onHistogram(withContext(Dispatchers.Default) { Histogram.of(bitmap) })
    }
    val currentZoom = rememberUpdatedState(zoom)
    val currentPan = rememberUpdatedState(pan)
    BoxWithConstraints(
        Modifier.fillMaxSize().clipToBounds().background(Palette.backgroundDeep).testTag("preview")
            .pointerInput(Unit) {
                detectTransformGestures { _, panChange, zoomChange, _ ->
                    val z = (currentZoom.value * zoomChange).coerceIn(1f, 8f)
                    onTransform(z, if (z <= 1f) Offset.Zero else currentPan.value + panChange)
                }
            },
    ) {
        if (bitmap == null) {
            Text("暂无照片", color = Palette.textTertiary, fontSize = 13.sp, modifier = Modifier.align(Alignment.Center))
            return@BoxWithConstraints
        }
        val params = vm.params
        // The crop tab shows the whole frame so the box can be moved over it.
        val geometry = if (cropActive) params.geometry.fullFrame() else params.geometry
        val viewport = ImageViewport(bitmap.width, bitmap.height, constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat(), zoom, pan.x, pan.y, geometry)
        val image = remember(bitmap) { bitmap.asImageBitmap() }
        Canvas(Modifier.fillMaxSize()) {
            clipRect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height) {
                // Whole oriented frame on screen, of which the crop box fills the viewport.
                val fullW = viewport.width / geometry.cropWidth
                val fullH = viewport.height / geometry.cropHeight
                val cx = viewport.left - geometry.left * fullW + fullW / 2f
                val cy = viewport.top - geometry.top * fullH + fullH / 2f
                val odd = geometry.quarterTurns % 2 == 1
                val w = if (odd) fullH else fullW
                val h = if (odd) fullW else fullH
                translate(cx, cy) {
                    rotate(geometry.straighten, Offset.Zero) {
                        scale(if (geometry.flipHorizontal) -1f else 1f, if (geometry.flipVertical) -1f else 1f, Offset.Zero) {
                            rotate(geometry.quarterTurns * 90f, Offset.Zero) {
                                drawImage(image, dstOffset = IntOffset((-w / 2f).roundToInt(), (-h / 2f).roundToInt()), dstSize = IntSize(w.roundToInt(), h.roundToInt()))
                            }
                        }
                    }
                }
            }
            if (splitActive && !comparing) {
                val x = viewport.left + viewport.width * splitX
                drawLine(Color.White, Offset(x, viewport.top), Offset(x, viewport.top + viewport.height), 2.dp.toPx())
                drawCircle(Color.White, 10.dp.toPx(), Offset(x, viewport.top + viewport.height / 2f))
            }
        }
        val currentViewport = rememberUpdatedState(viewport)
        val currentRetouch = rememberUpdatedState(params.retouch)
        val currentOnSplit = rememberUpdatedState(onSplitChange)
        if (splitActive && !comparing) {
            Box(Modifier.fillMaxSize().pointerInput(Unit) { awaitEachGesture { splitWipeDrag(splitX, currentViewport, currentOnSplit) } })
        }
        when {
            comparing -> Unit
            maskActive -> vm.selectedMask?.let { mask ->
                if (maskTools.showOverlay) MaskOverlay(vm, viewport)
                val index = vm.selectedMaskIndex
                Box(Modifier.fillMaxSize().pointerInput(index, mask.shape.kind) {
                    val hit = 28.dp.toPx()
                    awaitEachGesture { maskGestureDrag(vm, index, maskTools, hit, currentViewport, currentRetouch) }
                })
            }
            retouchActive -> {
                if (maskTools.showFaceGuides) RetouchOverlay(vm, maskTools, viewport)
                if (maskTools.retouchSubTab == 2) LiquifyGestureLayer(vm, maskTools, viewport)
            }
            cropActive -> CropOverlay(vm, cropTools, viewport)
            cloneActive -> if (!cloneTools.navigating) CloneGestureLayer(vm, cloneTools, viewport)
            relightActive && params.relightStrength > 0f -> {
                val accent = Palette.accent
                Canvas(Modifier.fillMaxSize()) {
                    val p = viewport.toScreen(MaskPoint(params.relightX, params.relightY))
                    drawCircle(accent, 9.dp.toPx(), Offset(p.x, p.y), style = Stroke(2.dp.toPx()))
                    drawCircle(accent.copy(alpha = 0.35f), 4.dp.toPx(), Offset(p.x, p.y))
                }
                if (maskTools.draggingRelight) {
                    Box(Modifier.fillMaxSize().pointerInput(Unit) { awaitEachGesture { relightGesture(vm, currentViewport) } })
                }
            }
        }
    }
}

/** Outline of the selected mask: brush strokes, the linear gradient's ends, the radial ellipse. */
@Composable
private fun MaskOverlay(vm: EditorViewModel, viewport: ImageViewport) {
    val accent = Palette.accent
    val danger = Palette.danger
    val mask = vm.selectedMask ?: return
    val retouch = vm.params.retouch
    val aspect = viewport.imageWidth.toFloat() / viewport.imageHeight.coerceAtLeast(1)
    fun screen(p: MaskPoint): Offset = viewport.toScreen(RetouchMapping.toOutput(p, retouch, aspect)).let { Offset(it.x, it.y) }
    Canvas(Modifier.fillMaxSize()) {
        clipRect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height) {
            val shape = mask.shape
            when (shape.kind) {
                MaskKind.Brush -> shape.strokes.forEach { stroke ->
                    val path = Path()
                    stroke.points.forEachIndexed { i, p -> val s = screen(p); if (i == 0) path.moveTo(s.x, s.y) else path.lineTo(s.x, s.y) }
                    if (stroke.points.size == 1) screen(stroke.points[0]).let { path.lineTo(it.x + 0.1f, it.y) }
                    drawPath(path, (if (stroke.erase) danger else accent).copy(alpha = 0.35f), style = Stroke(stroke.radius * 2f * viewport.width, cap = StrokeCap.Round))
                }
                MaskKind.Linear -> {
                    val a = screen(shape.start)
                    val b = screen(shape.end)
                    drawLine(accent, a, b, 2.dp.toPx())
                    drawCircle(accent, 7.dp.toPx(), a)
                    drawCircle(Color.White, 7.dp.toPx(), b, style = Stroke(2.dp.toPx()))
                }
                MaskKind.Radial -> {
                    val c = screen(shape.start)
                    val rx = abs(shape.end.x - shape.start.x).coerceAtLeast(0.02f) * viewport.width
                    val ry = abs(shape.end.y - shape.start.y).coerceAtLeast(0.02f) * viewport.height
                    drawOval(accent, Offset(c.x - rx, c.y - ry), Size(rx * 2f, ry * 2f), style = Stroke(2.dp.toPx()))
                    drawCircle(accent, 6.dp.toPx(), c)
                    drawCircle(Color.White, 6.dp.toPx(), Offset(c.x + rx * 0.7071f, c.y + ry * 0.7071f), style = Stroke(2.dp.toPx()))
                }
                MaskKind.Full -> Unit
            }
        }
    }
}
