/*
 * Shows an editable tone-curve panel for one colour channel at a time, with an optional histogram
 * drawn behind the curve. The chosen channel and the selected point index are local UI state,
 * while the points themselves always come from the `curves` parameter. Every edit (tap, drag,
 * reset, delete) builds a new point list and sends it through `pushCurves`. That helper puts the
 * list into the current channel's slot and calls `onCurvesChange`: commit=false while a press or
 * drag is in progress, commit=true when it ends. Stored points use a normalized x and y with y
 * pointing up, so the canvas code flips y when converting to and from pixels.
 */
package com.oblano.color.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.engine.Histogram
import com.oblano.color.engine.MonotoneCurve
import com.oblano.color.model.CurvePoint
import com.oblano.color.model.Curves
import java.util.Locale
import kotlin.math.hypot

/** 通道 → 显示色（R 红 / G 绿 / B 蓝；Master 在面板内换成主题强调色）。 */
private val CHANNEL_COLORS: Map<Curves.Channel, Color> = mapOf(
    Curves.Channel.Master to Color(0xFFF5A524),
    Curves.Channel.Red to Color(0xFFE0655A),
    Curves.Channel.Green to Color(0xFF5FB86B),
    Curves.Channel.Blue to Color(0xFF5D8BDE),
)

/**
 * 曲线面板。
 *
 * 通道胶囊（Master/R/G/B，未选中且无改动的通道圆点显淡灰）+ 操作（重置/删点）+ 网格画布：
 * 对角参考线 + 当前通道单调曲线 + 控制点 + 拖拽手势（命中点→移动 / 空白→新增）+ 选中点浮动
 * 坐标提示。按下与拖动中以 commit=false 推送，松手、重置、删点时以 commit=true 推送。曲线下方
 * 叠加当前通道影调分布。
 */
@Composable
fun CurvePanel(
    curves: Curves,
    onCurvesChange: (Curves, commit: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    histogram: Histogram? = null,
) {
    // Starts on Master and survives recomposition; it is not keyed to `curves`, so a new `curves`
    // value keeps the current tab.
    var channel by remember {
        mutableStateOf(Curves.Channel.Master)
    }
    // Holds an index into the current channel's point list, with null meaning nothing is selected;
    // switching channel, resetting and deleting all clear it.
    var selected by remember {
        mutableStateOf<Int?>(null)
    }
    // 当前通道的曲线点列。
    val points = curves.channel(channel)
    // 手势协程跨重组：用 rememberUpdatedState 读最新值，免拖动中途重启。
    val pointsState = rememberUpdatedState(points)
    // The gesture coroutine below restarts only when `channel` changes, so `pushCurves` reads
    // these holders' `.value` at call time to use the latest `Curves` instead of the one captured
    // when the gesture began.
    val curvesState = rememberUpdatedState(curves)
    val selectedChannelState = rememberUpdatedState(channel)

    // Master 用主题强调色，RGB 用通道色。
    val baseColor = Palette.accent
    // In a map plus a pair, the right-hand entry wins, so this replaces only Master's colour and
    // keeps the red, green and blue colours.
    val channelColors = CHANNEL_COLORS + (Curves.Channel.Master to baseColor)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 通道切换胶囊。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Draws one pill for each channel entry, in the enum's declared order.
            for (ch in Curves.Channel.entries) {
                val active = ch == channel
                // A channel counts as edited whenever its point list is not equal to
                // `Curves.IDENTITY`.
                val dirty = curves.channel(ch) != Curves.IDENTITY
                val chColor = channelColors.getValue(ch)
                val bg = if (active) chColor.copy(alpha = 0.20f) else Palette.surfaceHigh.copy(alpha = 0.6f)
                // The border colour goes by priority: the active channel gets the solid colour,
                // then an edited channel gets a faded colour, and everything else gets the divider
                // colour.
                val border = if (active) chColor else if (dirty) chColor.copy(alpha = 0.45f) else Palette.divider
                Box(
                    modifier = Modifier
                        .height(30.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(bg, RoundedCornerShape(10.dp))
                        .border(1.dp, border, RoundedCornerShape(10.dp))
                        .clickable {
                            // The selected index belongs to the old channel's list, so it is
                            // cleared here; keeping it could highlight or delete the wrong point
                            // in the new channel.
                            channel = ch
                            selected = null
                        }
                        .padding(horizontal = 11.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // 通道色标：有改动/选中显实色，无改动显淡灰。
                        Box(
                            Modifier
                                .size(6.dp)
                                .background(
                                    if (active || dirty) chColor else Palette.textTertiary.copy(alpha = 0.4f),
                                    CircleShape,
                                ),
                        )
                        Text(
                            ch.label,
                            fontSize = 11.sp,
                            fontWeight = if (active || dirty) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (active) chColor else if (dirty) Palette.textPrimary else Palette.textTertiary,
                        )
                    }
                }
            }
            // The weighted spacer takes up the leftover width, which pushes the two actions to the
            // right end of the row.
            Spacer(Modifier.weight(1f))
            // 删点：无选中或选中端点 → 禁用。
            val canDelete = selected != null && selected != 0 && selected != points.lastIndex
            // 重置本通道：清空选中并写回恒等曲线。
            TextAction(
                if (channel == Curves.Channel.Master) "重置曲线" else "重置 ${channel.label}",
                curves.channel(channel) != Curves.IDENTITY,
            ) {
                // Sends the identity point list as the current channel's curve, with commit=true;
                // the other channels are left as they are.
                selected = null
                pushCurves(onCurvesChange, curvesState, selectedChannelState, Curves.IDENTITY, commit = true)
            }
            // 删完清选中。
            TextAction("删点", canDelete) {
                // Copies the delegated state into a local so the null check can smart-cast it.
                val sel = selected
                if (sel != null) {
                    // Edits a copy of the displayed points; `canDelete` requires the index to be
                    // neither 0 nor `lastIndex`, so both endpoints stay in the list.
                    val next = points.toMutableList()
                    next.removeAt(sel)
                    selected = null
                    pushCurves(onCurvesChange, curvesState, selectedChannelState, next, commit = true)
                }
            }
        }

        // The interpolator is rebuilt only when `points` changes (remember compares keys by
        // equality), not on every recomposition.
        val curve = remember(points) { MonotoneCurve(points) }
        val curveColor = channelColors.getValue(channel)
        val gridLine = Palette.textTertiary.copy(alpha = 0.25f)
        val diagonalColor = Palette.textSecondary.copy(alpha = 0.35f)
        val pointCore = Palette.backgroundDeep
        val surfaceColor = Palette.surface

        // 网格画布：网格 + 对角参考线 + 当前通道曲线 + 控点 + 选中点浮动坐标。
        Box(contentAlignment = Alignment.TopStart) {
            // `pointerInput(channel)` restarts the gesture handler when the tab changes, so an
            // edit always goes to the channel that is currently shown.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(186.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Palette.backgroundDeep, RoundedCornerShape(14.dp))
                    .border(1.dp, Palette.cardBorder, RoundedCornerShape(14.dp))
                    .pointerInput(channel) {
                        // 拖动生命周期：按下落点（命中选中已有点/空白插入，commit=false）→ 按住拖动
                        // 实时移动（commit=false）→ 松手再推一次（commit=true）。
                        awaitEachGesture {
                            // Each pass of `awaitEachGesture` handles one press, from the first
                            // down until that pointer is released.
                            val down = awaitFirstDown()
                            val w = size.width.toFloat()
                            val h = size.height.toFloat()
                            // A zero-size canvas would cause division by zero in the pixel-to-unit
                            // conversion, so the gesture is skipped.
                            if (w <= 0f || h <= 0f) return@awaitEachGesture
                            // All edits during this gesture change this one mutable copy; each
                            // push sends a `toList()` snapshot, so the caller never receives the
                            // list that keeps changing.
                            val list = pointsState.value.toMutableList()
                            // Picks the closest point within 32 px, or else inserts a new one at
                            // the touch position. For example, a down at (100, 40) on a 400×186
                            // canvas inserts near x=0.25, y=1−40/186≈0.785.
                            val idx = nearestIndex(list, down.position.x, down.position.y, w, h)
                                ?: insertPoint(list, down.position.x / w, 1f - down.position.y / h)
                            selected = idx
                            pushCurves(onCurvesChange, curvesState, selectedChannelState, list.toList(), commit = false)
                            var prev = down.position
                            while (true) {
                                val event = awaitPointerEvent()
                                // Only the pointer that started the gesture is followed; other
                                // fingers are ignored.
                                val change = event.changes.firstOrNull { it.id == down.id }
                                // Releasing the pointer, or losing it, ends the gesture with a
                                // commit=true push of the current list, even when the point never
                                // moved.
                                if (change == null || !change.pressed) {
                                    pushCurves(onCurvesChange, curvesState, selectedChannelState, list.toList(), commit = true)
                                    return@awaitEachGesture
                                }
                                val cur = change.position
                                // Moves of 0.01 px or less are skipped without updating `prev`, so
                                // tiny movements add up until they pass the threshold.
                                if ((cur - prev).getDistance() > 0.01f) {
                                    // `movePoint` keeps interior x values between their
                                    // neighbours, so the list stays sorted by x and `idx` stays
                                    // valid for the whole drag.
                                    movePoint(list, idx, cur.x / w, 1f - cur.y / h)
                                    pushCurves(onCurvesChange, curvesState, selectedChannelState, list.toList(), commit = false)
                                    prev = cur
                                    change.consume()
                                }
                            }
                        }
                    },
            ) {
                val w = size.width
                val h = size.height
                // 影调分布缩略：当前通道直方图叠在曲线下方，最高约占画布 78%；渐变由浓到淡。
                if (histogram != null) {
                    // Master shows the luma histogram; each colour channel shows its own bins.
                    val hist: FloatArray = when (channel) {
                        Curves.Channel.Master -> histogram.luma
                        Curves.Channel.Red -> histogram.red
                        Curves.Channel.Green -> histogram.green
                        Curves.Channel.Blue -> histogram.blue
                    }
                    if (hist.isNotEmpty()) {
                        val hPath = Path().apply {
                            moveTo(0f, h)
                            for (i in hist.indices) {
                                // Bins are spread evenly from edge to edge; with 256 bins, bin 0
                                // sits at x=0 and bin 255 at x=w.
                                val x = i.toFloat() / (hist.size - 1) * w
                                val ht = hist[i].coerceIn(0f, 1f)
                                // Bin values are clamped to [0,1], and a full bin reaches 78% of
                                // the height: ht=1 gives y=0.22h.
                                lineTo(x, (1f - ht * 0.78f) * h)
                            }
                            lineTo(w, h)
                            close()
                        }
                        drawPath(
                            path = hPath,
                            brush = Brush.verticalGradient(
                                listOf(
                                    curveColor.copy(alpha = 0.22f),
                                    curveColor.copy(alpha = 0.03f),
                                ),
                            ),
                        )
                    }
                }
                // 4×4 网格（内部各 3 条线）。
                for (i in 1..3) {
                    // i/4 puts the lines at 25%, 50% and 75% of the width and of the height.
                    drawLine(gridLine, Offset(w * i / 4f, 0f), Offset(w * i / 4f, h), 1f)
                    drawLine(gridLine, Offset(0f, h * i / 4f), Offset(w, h * i / 4f), 1f)
                }
                // 对角恒等参考线（y = x，左下 → 右上）。
                drawLine(
                    color = diagonalColor,
                    start = Offset(0f, h),
                    end = Offset(w, 0f),
                    strokeWidth = 1.2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)),
                )
                // 当前通道单调曲线（128 段采样折线）及其下方填充。
                val curvePath = Path()
                val fillPath = Path()
                // The curve is sampled at 129 evenly spaced t values from 0 to 1. For example, at
                // i=64, t=0.5; if `eval` returns 0.6, the vertex is drawn at py=0.4h.
                val steps = 128
                fillPath.moveTo(0f, h)
                for (i in 0..steps) {
                    val t = i.toFloat() / steps
                    val y = curve.eval(t)
                    val px = t * w
                    val py = h - y * h
                    if (i == 0) curvePath.moveTo(px, py) else curvePath.lineTo(px, py)
                    fillPath.lineTo(px, py)
                }
                // Going down to the bottom-right corner and closing back to (0,h) makes the fill
                // cover the whole area under the curve.
                fillPath.lineTo(w, h)
                fillPath.close()
                drawPath(
                    fillPath,
                    brush = Brush.verticalGradient(listOf(curveColor.copy(alpha = 0.16f), Color.Transparent)),
                )
                // The stroke width is given in dp and converted to pixels, so the line keeps the
                // same physical thickness on any screen density.
                drawPath(curvePath, curveColor, style = Stroke(width = 2.4.dp.toPx(), cap = StrokeCap.Round))
                // 控制点：通道色外圈 + 深底内芯；选中点加强调色光晕，换表面色外圈 + 强调色内芯。
                for ((i, p) in points.withIndex()) {
                    // Uses the same unit-to-pixel mapping as `nearestIndex`, so what is drawn
                    // matches what the hit test checks.
                    val cx = p.x * w
                    val cy = h - p.y * h
                    val isSel = selected == i
                    if (isSel) {
                        drawCircle(
                            baseColor.copy(alpha = 0.26f),
                            12.dp.toPx(),
                            Offset(cx, cy),
                        )
                    }
                    // A selected point is drawn with a larger outer ring and core, plus the halo
                    // above.
                    val pr = if (isSel) 6.5f else 5f
                    drawCircle(if (isSel) surfaceColor else curveColor, pr.dp.toPx(), Offset(cx, cy))
                    drawCircle(
                        if (isSel) baseColor else pointCore,
                        (if (isSel) 3.2f else 2.3f).dp.toPx(),
                        Offset(cx, cy),
                    )
                }
            }
            // 浮动坐标提示：半透明圆角卡片、通道色等宽数字。
            val focus = selected?.let { points.getOrNull(it) }
            // `getOrNull` gives null when the index is past the end of the current list, so no
            // label is shown in that case.
            if (focus != null) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = Palette.surface.copy(alpha = 0.88f),
                    border = BorderStroke(0.5.dp, Palette.cardBorder),
                ) {
                    // Formats both coordinates as whole percentages; for example, x=0.254 shows as
                    // "IN 25%". `Locale.US` keeps the number formatting the same on every device.
                    Text(
                        String.format(Locale.US, "IN %.0f%% → OUT %.0f%%", focus.x * 100f, focus.y * 100f),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = curveColor,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontFeatureSettings = "tnum",
                        ),
                    )
                }
            }
        }
        // A fixed hint line is always shown below the canvas.
        Text(
            "拖动添加或移动控制点 · 曲线下方叠加当前通道影调分布",
            modifier = Modifier.padding(top = 6.dp),
            fontSize = 10.sp,
            color = Palette.textTertiary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** 把 [pts] 写回当前选中通道并回调。 */
private fun pushCurves(
    onCurvesChange: (Curves, commit: Boolean) -> Unit,
    curves: State<Curves>,
    selectedChannel: State<Curves.Channel>,
    pts: List<CurvePoint>,
    commit: Boolean,
) {
    // Reads the latest curves and channel at call time, and passes `withChannel`'s result together
    // with the commit flag to the caller.
    onCurvesChange(curves.value.withChannel(selectedChannel.value, pts), commit)
}

/** 离按下点 <32px 的最近控制点索引，找不到返回 null。 */
private fun nearestIndex(pts: List<CurvePoint>, px: Float, py: Float, w: Float, h: Float): Int? {
    // Starting at 32 means only points strictly closer than 32 px can win; on a tie, the lower
    // index is kept.
    var best = -1
    var bestD = 32f
    for ((i, p) in pts.withIndex()) {
        val sx = p.x * w
        val sy = h - p.y * h
        // Distance is measured in pixels, with y flipped. For example, a point (0.5, 0.5) on a
        // 400×200 canvas sits at (200, 100), so a press at (220, 100) is 20 px away and is a hit.
        val d = hypot((sx - px).toDouble(), (sy - py).toDouble()).toFloat()
        if (d < bestD) {
            bestD = d
            best = i
        }
    }
    return if (best < 0) null else best
}

/** 在 (x∈[0.001,0.999], y∈[0,1]) 插入新点，按 x 排序；返回其索引，找不到返回 -1。 */
private fun insertPoint(pts: MutableList<CurvePoint>, x: Float, y: Float): Int {
    // Keeps x off exactly 0 and 1, so a new point never lands on an endpoint's x.
    val nx = x.coerceIn(0.001f, 0.999f)
    val ny = y.coerceIn(0f, 1f)
    pts.add(CurvePoint(nx, ny))
    // The list is sorted by x so the curve stays ordered from left to right.
    if (pts.size > 1) pts.sortBy { it.x }
    // Finds the new point's index after sorting by matching both x and y exactly; if an identical
    // point was already there, the first match is returned.
    return pts.indexOfFirst { it.x == nx && it.y == ny }
}

/** 移动点 [i] 到 (x∈[0,1], y∈[0,1])；端点仅能改 Y 不能动 X，内部点 X 夹在相邻点之间。 */
private fun movePoint(pts: MutableList<CurvePoint>, i: Int, x: Float, y: Float) {
    // An index that is out of range, such as a negative one, leaves the list unchanged.
    if (i !in pts.indices) return
    val isFirst = i == 0
    val isLast = i == pts.lastIndex
    val ny = y.coerceIn(0f, 1f)
    pts[i] =
        if (isFirst) {
            CurvePoint(0f, ny)
        } else if (isLast) {
            CurvePoint(1f, ny)
        } else {
            // Keeps at least a 0.01 gap from each neighbour. With neighbours at 0.3 and 0.6, x is
            // limited to [0.31, 0.59], so dragging to 0.7 gives 0.59.
            val lowerX = pts[i - 1].x + 0.01f
            val upperX = pts[i + 1].x - 0.01f
            // 相邻点过近时区间为空，保持原 X。
            val nx = if (lowerX <= upperX) x.coerceIn(lowerX, upperX) else pts[i].x
            CurvePoint(nx, ny)
        }
}
