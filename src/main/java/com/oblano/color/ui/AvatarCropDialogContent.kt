/*
 * Renders the avatar crop dialog body entirely from state objects handed in by the caller, so the
 * crop settings live outside this class and are shared with whoever owns them. A decode error
 * takes priority, a missing bitmap shows a spinner, and a loaded bitmap shows a square preview
 * with a circular viewfinder, a zoom slider and a reset action. The preview box writes its
 * measured size into boxSize and passes zoom and the two normalized offsets to
 * detectAvatarCropGestures; the image then reads those same states in its graphics layer. Offsets
 * are stored as fractions of the largest possible pan and are turned into pixels here from the
 * viewport, the source aspect ratio and the zoom.
 */
package com.oblano.color.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * 头像裁剪对话框的内容：操作提示、可拖动 / 缩放的圆形取景区预览，
 * 以及缩放滑杆和复位按钮。
 */
internal class AvatarCropDialogContent(
    private val accentColor: Color,
    private val sourceBitmap: MutableState<Bitmap?>,
    private val decodeError: MutableState<String?>,
    private val boxSize: MutableState<IntSize>,
    private val zoom: MutableFloatState,
    private val normOffsetX: MutableFloatState,
    private val normOffsetY: MutableFloatState,
) : @Composable () -> Unit {
    /**
     * Recomposes whenever a state it reads changes: the bitmap, the error, boxSize, zoom or either
     * offset. The slider and the reset action write zoom and the offsets directly, and these are
     * the same states the gesture detector receives.
     */
    @Composable
    override fun invoke() {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "单指拖动位置 · 双指或下方滑杆缩放取景范围",
            color = Palette.textSecondary,
            fontSize = 12.sp,
        )
        val source = sourceBitmap.value
        val error = decodeError.value
        // Branch order matters: an error is shown even when a bitmap is also set, and the spinner
        // appears only when there is neither.
        when {
            error != null -> {
                Text(error, color = Palette.danger, fontSize = 12.sp)
            }
            source == null -> {
                // 图片还没解码出来时显示加载占位。
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Palette.surfaceSunken),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        color = accentColor,
                        strokeWidth = 2.dp,
                    )
                }
            }
            else -> {
                // Keyed on the bitmap instance, so the conversion runs again only when a different
                // bitmap arrives.
                val imageBitmap = remember(source) { source.asImageBitmap() }
                // 源图本身的宽高比。
                val sourceRatio = source.width.toFloat() / source.height.coerceAtLeast(1)
                val containerShape = RoundedCornerShape(18.dp)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(containerShape)
                        .background(Color(0xFF0B0C10))
                        .border(1.dp, Palette.cardBorder, containerShape)
                        .onSizeChanged { boxSize.value = it }
                        .pointerInput(source) {
                            // pointerInput is keyed on source, so the gesture coroutine restarts
                            // with the new sourceRatio when the bitmap changes. boxSize is passed
                            // as state, so the detector can see later size changes.
                            detectAvatarCropGestures(sourceRatio, zoom, boxSize, normOffsetX, normOffsetY)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The box is made square by aspectRatio(1f), so this is its side length.
                    // Flooring at 1 keeps the viewport positive before a real size has been
                    // measured.
                    val viewport = minOf(boxSize.value.width, boxSize.value.height).coerceAtLeast(1)
                    // ContentScale.Crop 下图片在取景区里铺开的尺寸；缩放后超出取景区部分的一半
                    // 就是该轴的最大位移，normOffset 按它换算成像素。
                    val fillW = viewport.toFloat()
                    val fillH = viewport.toFloat() / sourceRatio
                    // The longer side of the source extends past the viewport and the shorter side
                    // matches it. With a viewport of 600, a ratio of 2.0 gives viewW 1200 and
                    // viewH 600, while a ratio of 0.5 gives viewW 600 and viewH 1200.
                    val viewW = if (sourceRatio >= 1f) viewport * sourceRatio else fillW
                    val viewH = if (sourceRatio >= 1f) viewport.toFloat() else fillH
                    // Continuing with a viewport of 600, a ratio of 2.0 and zoom 1: maxX = (1200 −
                    // 600) / 2 = 300 and maxY = 0, so only horizontal panning has room. At zoom 2,
                    // maxX becomes 900 and maxY becomes 300.
                    val maxX = (viewW * zoom.value - viewport) / 2f
                    val maxY = (viewH * zoom.value - viewport) / 2f
                    Image(
                        bitmap = imageBitmap,
                        contentDescription = "头像裁剪预览",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // Scaling happens in the graphics layer around the layer's centre,
                                // so zoom enlarges the already cropped image without measuring it
                                // again.
                                scaleX = zoom.floatValue
                                scaleY = zoom.floatValue
                                // The stored fraction is multiplied by the current limit. A
                                // normalized offset of 0.5 with maxX 300 shifts the image 150 px
                                // right, and the sign follows the stored value.
                                translationX = normOffsetX.floatValue * maxX
                                translationY = normOffsetY.floatValue * maxY
                            },
                    )
                    // 取景圈覆盖层：圈外压暗，圈内三分参考线，外加白色描边。
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val w = size.width
                        val h = size.height
                        val minDim = if (w < h) w else h
                        // The radius is 44% of the smaller canvas side, so in a 600 px box the
                        // circle spans 528 px and leaves a dimmed margin of 36 px on each side.
                        val half = minDim * 0.44f
                        val cx = w / 2f
                        val cy = h / 2f
                        val hole = Path().apply {
                            addOval(
                                Rect(
                                    cx - half, cy - half,
                                    cx + half, cy + half,
                                ),
                            )
                        }
                        // 取景圈外压暗。
                        clipPath(hole, ClipOp.Difference) {
                            // The Difference clip limits drawing to the area outside the oval, so
                            // this full-size rect darkens only the region around the circle.
                            drawRect(Color.Black.copy(alpha = 0.58f))
                        }
                        // 取景圈内画三分参考线。
                        clipPath(hole, ClipOp.Intersect) {
                            val cellSize = half * 2f / 3f
                            repeat(2) { lineIndex ->
                                val lineOffset = cellSize * (lineIndex + 1)
                                drawLine(
                                    Color.White.copy(alpha = 0.22f),
                                    Offset(cx - half + lineOffset, cy - half), Offset(cx - half + lineOffset, cy + half),
                                    1.dp.toPx(),
                                )
                                drawLine(
                                    Color.White.copy(alpha = 0.22f),
                                    Offset(cx - half, cy - half + lineOffset), Offset(cx + half, cy - half + lineOffset),
                                    1.dp.toPx(),
                                )
                            }
                        }
                        // Drawn last and without a clip, so the outline sits on top of both the
                        // dimming and the grid.
                        drawCircle(
                            color = Color.White.copy(alpha = 0.9f),
                            radius = half,
                            center = Offset(cx, cy),
                            style = Stroke(width = 2.dp.toPx()),
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows zoom as a rounded percentage, so 2.5 becomes "250%". The fixed 40 dp
                    // width keeps the slider's weighted share steady as the label changes length.
                    Text(
                        text = "${(zoom.floatValue * 100).roundToInt()}%",
                        color = Palette.textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.width(40.dp),
                    )
                    // The slider covers only 1x to 4x and writes zoom without touching the
                    // offsets. Because the offsets stay as fractions, the next composition
                    // rescales them with the new maxX and maxY.
                    Slider(
                        value = zoom.floatValue,
                        onValueChange = { zoom.floatValue = it },
                        valueRange = 1f..4f,
                        modifier = Modifier
                            .weight(1f)
                            .height(26.dp),
                        colors = SliderDefaults.colors(
                            thumbColor = accentColor,
                            activeTrackColor = accentColor,
                            inactiveTrackColor = Palette.surfaceHigh,
                        ),
                    )
                    // Enabled once zoom exceeds 1.01 or either offset is non-zero; the margin
                    // above 1 means a slider dragged back to nearly 1x does not leave the button
                    // active. Clicking restores zoom to 1 and centres both offsets.
                    TextAction(
                        text = "复位",
                        enabled = zoom.floatValue > 1.01f ||
                            normOffsetX.floatValue != 0f || normOffsetY.floatValue != 0f,
                        onClick = {
                            zoom.floatValue = 1f
                            normOffsetX.floatValue = 0f
                            normOffsetY.floatValue = 0f
                        },
                    )
                }
            }
        }
    }
    }
}
