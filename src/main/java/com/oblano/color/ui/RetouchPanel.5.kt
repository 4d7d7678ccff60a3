package com.oblano.color.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.oblano.color.engine.ImageViewport
import com.oblano.color.model.BodyRetouch
import com.oblano.color.model.LegRetouch
import com.oblano.color.model.MaskPoint
import com.oblano.color.vm.EditorViewModel
import kotlin.ranges.ClosedFloatingPointRange

@Composable
@Suppress("FunctionName")
private fun BodySlider(
    model: EditorViewModel, label: String, value: Float, range: ClosedFloatingPointRange<Float>,
    default: Float, set: (BodyRetouch, Float) -> BodyRetouch,
) {
    // Rebuilds the whole params tree with only the body field replaced through the caller's
    // setter, so other retouch and edit settings carry over unchanged; record is passed straight
    // to updateParams.
    fun update(v: Float, record: Boolean) = model.updateParams(model.params.copy(
        retouch = model.params.retouch.copy(body = set(model.params.retouch.body, v))), record)
    // While dragging, each change is applied with record false and the drag is closed by
    // commitGesture when the slider finishes; a reset instead jumps to the default in one step
    // with record true.
    ParamSlider(label = label, value = value, range = range, defaultValue = default,
        onValueChange = { v -> update(v, false) }, onValueChangeFinished = model::commitGesture,
        onReset = { update(default, true) })
}

@Composable
@Suppress("FunctionName")
private fun LegSlider(
    model: EditorViewModel, label: String, value: Float, range: ClosedFloatingPointRange<Float>,
    default: Float, set: (LegRetouch, Float) -> LegRetouch,
) {
    // Same copy chain as the body slider, but replaces the legs field of retouch.
    fun update(v: Float, record: Boolean) = model.updateParams(model.params.copy(
        retouch = model.params.retouch.copy(legs = set(model.params.retouch.legs, v))), record)
    ParamSlider(label = label, value = value, range = range, defaultValue = default,
        onValueChange = { v -> update(v, false) }, onValueChangeFinished = model::commitGesture,
        onReset = { update(default, true) })
}

/** Canvas layer: handles liquify gestures on the image and draws the recorded liquify strokes. */
@Composable
@Suppress("FunctionName")
fun LiquifyGestureLayer(vm: EditorViewModel, tools: MaskTools, viewport: ImageViewport) {
    // The pointer handler is keyed only on vm and the liquify radius, so it is not restarted when
    // the viewport changes; reading through this state gives it the latest viewport anyway.
    val currentViewport = rememberUpdatedState(viewport)
    val accent = Palette.accent
    val lilac = Palette.lilac
    Canvas(
        modifier = Modifier.fillMaxSize().pointerInput(vm, tools.liquifyRadius) {
            // A change of liquifyRadius changes the key, which cancels and restarts this handler.
            awaitEachGesture(liquifyGestureBlock(vm, tools, currentViewport))
        },
    ) {
        // Recorded strokes are drawn only while face guides are enabled; otherwise the canvas
        // stays empty.
        if (!tools.showFaceGuides) return@Canvas
        // Clips to the on-screen image rectangle so radius circles near an edge do not spill over
        // the surrounding UI.
        clipRect(viewport.left, viewport.top, viewport.left + viewport.width,
            viewport.top + viewport.height) {
            for (stroke in vm.params.retouch.liquifyStrokes) {
                val from = viewport.toScreen(MaskPoint(stroke.fromX, stroke.fromY)).let { Offset(it.x, it.y) }
                val to = viewport.toScreen(MaskPoint(stroke.toX, stroke.toY)).let { Offset(it.x, it.y) }
                // stroke radius is relative to the image width
                val r = viewport.width * stroke.radius
                // For example, a 800 px wide image and a stroke radius of 0.05 give a 40 px
                // outline centred on the start point.
                drawCircle(lilac.copy(alpha = 0.45f), r, from, style = Stroke(1.2.dp.toPx()))
                // The line runs from where the stroke started to where it ended, and the solid dot
                // marks the end so the push direction is visible.
                drawLine(accent, from, to, 2.dp.toPx(), cap = StrokeCap.Round)
                drawCircle(accent, 3.5.dp.toPx(), to)
            }
        }
    }
}
