/*
 * Holds a photo's framing: a normalized crop box, quarter-turn rotation, flips and a straighten
 * angle, validated on construction. Each edit (rotate, mirror, aspect fit, move, corner resize)
 * returns a new copy, so callers replace the old value. toSource and toOutput map points between
 * framed output space and normalized source coordinates. The mapping applies crop, inverse
 * straighten with a zoom, flips and quarter turn, in that order or its reverse. outputSize uses
 * the same zoom for pixel size, and toJson/fromJson store the value as version 1.
 */
package com.oblano.color.model

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONObject

/**
 * 构图数据：归一化裁剪框 + 90° 整数旋转 + 翻转 + 水平校正角度。
 * 画布坐标原点为图像左上角、右/下为正方向；裁剪框
 * [left,right]×[top,bottom] ⊂ [0,1]。
 */
data class Geometry(
    /** 裁剪框左/上/右/下，归一化 [0,1]，宽高不小于 [MIN_SIZE]。 */
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 1f,
    val bottom: Float = 1f,
    /** 顺时针 90° 的步数，0..3。 */
    val quarterTurns: Int = 0,
    val flipHorizontal: Boolean = false,
    val flipVertical: Boolean = false,
    /** 水平校正角（度），[-15,15]；0 不校正。 */
    val straighten: Float = 0f,
) {
    /**
     * Every construction, including each copy() made by the edit methods, runs these checks, so an
     * edit that would produce an invalid box throws instead of returning.
     */
    init {
        // 宽高下限略小于 MIN_SIZE，容忍浮点误差
        require(
            listOf(left, top, right, bottom).all { it.isFinite() && it in 0f..1f } &&
                right - left >= 0.019999f && bottom - top >= 0.019999f,
        ) { "裁剪范围无效或过小" }
        require(quarterTurns in 0..3) { "旋转角度无效" }
        require(straighten.isFinite() && straighten in -15f..15f) { "水平校正需在 -15～15 度" }
    }

    val cropWidth get() = right - left
    val cropHeight get() = bottom - top

    /**
     * Uses data-class equality against the defaults, so any nonzero field, even a crop edge off by
     * float error, makes this false.
     */
    val isIdentity: Boolean
        get() = this == Geometry()

    /** 保留旋转、翻转与校正，裁剪框复位为整图。 */
    fun fullFrame(): Geometry = copy(left = 0f, top = 0f, right = 1f, bottom = 1f)

    /** W×H 图经 90° 旋转后的尺寸（奇数步交换宽高）。 */
    fun orientedSize(width: Int, height: Int): Pair<Int, Int> =
        if (quarterTurns % 2 == 0) width to height else height to width

    /**
     * 无透明边的内切缩放。图心不动，纵横各自满足缩放后采样不出界。
     */
    private fun safeZoom(aspect: Float): Float {
        // abs makes the zoom depend only on the angle's magnitude, and at 0° it is exactly 1.
        // Example: 10° on a 3:2 image gives cos≈0.985 and sin≈0.174, so max(0.985+0.116,
        // 0.985+0.260)≈1.245.
        val radians = Math.toRadians(straighten.toDouble())
        val cosine = abs(cos(radians))
        val sine = abs(sin(radians))
        return max(cosine + sine / aspect, cosine + sine * aspect).toFloat()
    }

    /** 裁出正矩形的像素尺寸（≥1）。 */
    fun outputSize(width: Int, height: Int): Pair<Int, Int> {
        // Non-positive sizes throw here, before the aspect division below could divide by zero.
        require(width > 0 && height > 0) { "图片尺寸无效" }
        val (orientedWidth, orientedHeight) = orientedSize(width, height)
        // The zoom shrinks pixel size to match toSource. Example: 4000×3000 with one quarter turn
        // orients to 3000×4000, aspect 0.75. At 10° the zoom is max(0.985+0.232,
        // 0.985+0.130)≈1.216, so a full crop gives about 2466×3289 instead of 3000×4000; max(1, …)
        // keeps each side at least one pixel.
        val zoom = safeZoom(orientedWidth / orientedHeight.toFloat())
        return max(1, (orientedWidth * cropWidth / zoom).roundToInt()) to
            max(1, (orientedHeight * cropHeight / zoom).roundToInt())
    }

    /**
     * 构图空间点（左上 [0,1]²）→ 原图归一化坐标：
     * 裁剪框 → 逆校正 → 翻转 → 90° 旋转。
     */
    fun toSource(point: MaskPoint, width: Int, height: Int): MaskPoint {
        val (orientedWidth, orientedHeight) = orientedSize(width, height)
        val aspect = orientedWidth / orientedHeight.toFloat()
        val cosine = cos(Math.toRadians(straighten.toDouble())).toFloat()
        val sine = sin(Math.toRadians(straighten.toDouble())).toFloat()
        val zoom = safeZoom(aspect)
        // The crop box comes first: output (0,0) lands at (left,top) and (1,1) at (right,bottom)
        // in the straightened frame.
        val px = left + point.x * cropWidth
        val py = top + point.y * cropHeight
        // Offsets from the image center are divided by zoom, pulling samples inward as safeZoom
        // requires.
        val cx = (px - 0.5f) / zoom
        val cy = (py - 0.5f) / zoom
        // aspect scales the cross terms, so the rotation is by the true angle in pixels rather
        // than in the stretched normalized square.
        var ox = 0.5f + cx * cosine + cy * sine / aspect
        var oy = 0.5f - cx * sine * aspect + cy * cosine
        // Flips are undone in the oriented frame, before mapping back through the quarter turn.
        if (flipHorizontal) ox = 1f - ox
        if (flipVertical) oy = 1f - oy
        // With one clockwise turn, oriented top-left (0,0) comes from source (0,1), the original
        // bottom-left corner.
        return when (quarterTurns) {
            1 -> MaskPoint(oy, 1f - ox)
            2 -> MaskPoint(1f - ox, 1f - oy)
            3 -> MaskPoint(1f - oy, ox)
            else -> MaskPoint(ox, oy)
        }
    }

    /** [toSource] 的逆：原图归一化坐标 → 该构图空间位置。 */
    fun toOutput(point: MaskPoint, width: Int, height: Int): MaskPoint {
        var rx = point.x
        var ry = point.y
        // Undoes the quarter turn in toSource first; for one turn, source (0,1) maps back to
        // (0,0).
        when (quarterTurns) {
            1 -> { val t = rx; rx = 1f - ry; ry = t }
            2 -> { rx = 1f - rx; ry = 1f - ry }
            3 -> { val t = rx; rx = ry; ry = 1f - t }
        }
        if (flipHorizontal) rx = 1f - rx
        if (flipVertical) ry = 1f - ry
        val (orientedWidth, orientedHeight) = orientedSize(width, height)
        val aspect = orientedWidth / orientedHeight.toFloat()
        val cosine = cos(Math.toRadians(straighten.toDouble())).toFloat()
        val sine = sin(Math.toRadians(straighten.toDouble())).toFloat()
        val zoom = safeZoom(aspect)
        // Multiplying by zoom and rotating by the positive angle invert the division and inverse
        // rotation in toSource.
        val cx = (rx - 0.5f) * zoom
        val cy = (ry - 0.5f) * zoom
        val mx = cx * cosine - cy * sine / aspect
        val my = cx * sine * aspect + cy * cosine
        // No clamping is done, so source points outside the crop box give coordinates outside
        // [0,1].
        return MaskPoint((mx + 0.5f - left) / cropWidth, (my + 0.5f - top) / cropHeight)
    }

    /** 整图顺时针 90°：框 (l,t,r,b) → (1-b, l, 1-t, r)，翻转轴随轴交换，校正角保留。 */
    fun rotatedClockwise(): Geometry = copy(
        left = 1f - bottom, top = left, right = 1f - top, bottom = right,
        quarterTurns = (quarterTurns + 1) % 4,
        flipHorizontal = flipVertical, flipVertical = flipHorizontal,
    )

    /**
     * 水平镜像：裁剪框左右对调、水平翻转标志取反、校正角取负；垂直不动。
     */
    fun mirroredHorizontal(): Geometry = copy(
        left = 1f - right, right = 1f - left,
        flipHorizontal = !flipHorizontal,
        straighten = -straighten,
    )

    /** 垂直翻转：框上下对调，垂直翻转标志取反，校正角取负。 */
    fun mirroredVertical(): Geometry = copy(
        top = 1f - bottom, bottom = 1f - top,
        flipVertical = !flipVertical,
        straighten = -straighten,
    )

    /**
     * 按真实像素比例生成最大居中裁剪框；[width]/[height] 用于把视觉比例
     * 换算为归一化裁剪比例，保证旋转 90°/270° 后仍遵守同一像素比例。
     * 结果过小时返回原构图。
     */
    fun fitAspect(
        ratio: Float,
        width: Int,
        height: Int,
    ): Geometry {
        // ratio is width over height in pixels of the oriented image.
        require(ratio.isFinite() && ratio > 0f) { "裁剪比例无效" }
        val (orientedWidth, orientedHeight) = orientedSize(width, height)
        // Converts the pixel ratio to normalized units. Example: ratio 1 on 4000×3000 at zero
        // turns gives 0.75, so a full-frame box becomes 0.75 wide by 1.0 tall, that is 3000×3000
        // pixels.
        val normalizedAspect = ratio / (orientedWidth / orientedHeight.toFloat())
        // Takes the largest box of that ratio inside the current crop, so the result never grows
        // beyond it.
        val fittedWidth = min(cropWidth, cropHeight * normalizedAspect)
        val fittedHeight = fittedWidth / normalizedAspect
        // A fit whose shorter side would fall below MIN_SIZE leaves the geometry unchanged instead
        // of throwing in init.
        if (min(fittedWidth, fittedHeight) < MIN_SIZE) return this
        // The fitted box is centered on the old one and lies within it, so coerceIn only trims
        // float overshoot.
        val center = (left + right) / 2f
        val middle = (top + bottom) / 2f
        return copy(
            left = (center - fittedWidth / 2f).coerceIn(0f, 1f),
            top = (middle - fittedHeight / 2f).coerceIn(0f, 1f),
            right = (center + fittedWidth / 2f).coerceIn(0f, 1f),
            bottom = (middle + fittedHeight / 2f).coerceIn(0f, 1f),
        )
    }

    /** 平移裁剪框，大小不变并限制在图内。 */
    fun moveCrop(deltaX: Float, deltaY: Float): Geometry {
        // Clamping left to [0, 1-cropWidth] stops the box at the edge instead of shrinking it;
        // right is rebuilt from the clamped left.
        val maximumLeft = 1f - cropWidth
        val nextLeft = (left + deltaX).coerceIn(0f, maximumLeft)
        val maximumTop = 1f - cropHeight
        val nextTop = (top + deltaY).coerceIn(0f, maximumTop)
        return copy(
            left = nextLeft,
            top = nextTop,
            right = nextLeft + cropWidth,
            bottom = nextTop + cropHeight,
        )
    }

    /**
     * 把角点 [corner]（0 左上、1 右上、2 右下、3 左下）拖到 [point]，
     * 对角固定；[ratio] > 0 时保持该像素比例。
     */
    fun resizeCrop(
        corner: Int,
        point: MaskPoint,
        ratio: Float,
        width: Int,
        height: Int,
    ): Geometry {
        // Any other corner index throws IllegalArgumentException.
        require(corner in 0..3)
        val draggedTop = corner == 0 || corner == 1
        val draggedLeft = corner == 0 || corner == 3
        // The anchor is the corner diagonally opposite the dragged one and stays fixed.
        val anchorX = if (draggedLeft) right else left
        val anchorY = if (draggedTop) bottom else top
        // Space from the anchor to the image edge; max with MIN_SIZE keeps the coerceIn range
        // below non-empty.
        val maximumWidth = max(
            MIN_SIZE,
            if (draggedLeft) anchorX else 1f - anchorX,
        )
        val maximumHeight = max(
            MIN_SIZE,
            if (draggedTop) anchorY else 1f - anchorY,
        )
        // Dragging past the anchor gives a negative span, clamped up to MIN_SIZE, so the box never
        // inverts.
        var newWidth = (if (draggedLeft) anchorX - point.x else point.x - anchorX)
            .coerceIn(MIN_SIZE, maximumWidth)
        var newHeight = (if (draggedTop) anchorY - point.y else point.y - anchorY)
            .coerceIn(MIN_SIZE, maximumHeight)
        if (ratio > 0f) {
            val (orientedWidth, orientedHeight) = orientedSize(width, height)
            val normalizedAspect = ratio / (orientedWidth / orientedHeight.toFloat())
            // Height is width divided by normalizedAspect, so this lower bound keeps both sides at
            // least MIN_SIZE.
            val minimumWidth = max(MIN_SIZE, MIN_SIZE * normalizedAspect)
            // The upper bound keeps the height implied by the ratio within maximumHeight.
            val maximumConstrainedWidth = min(maximumWidth, maximumHeight * normalizedAspect)
            // When no width satisfies both bounds, the drag is ignored.
            if (minimumWidth > maximumConstrainedWidth) return this
            // Takes the smaller of the dragged width and the width implied by the dragged height,
            // then derives height from it.
            newWidth = min(newWidth, newHeight * normalizedAspect)
                .coerceIn(minimumWidth, maximumConstrainedWidth)
            newHeight = newWidth / normalizedAspect
        }
        return copy(
            left = if (draggedLeft) anchorX - newWidth else anchorX,
            top = if (draggedTop) anchorY - newHeight else anchorY,
            right = if (!draggedLeft) anchorX + newWidth else anchorX,
            bottom = if (!draggedTop) anchorY + newHeight else anchorY,
        )
    }

    /**
     * Floats are widened to double; fromJson accepts only version 1.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("version", 1)
            .put("left", left.toDouble())
            .put("top", top.toDouble())
            .put("right", right.toDouble())
            .put("bottom", bottom.toDouble())
            .put("quarterTurns", quarterTurns)
            .put("flipHorizontal", flipHorizontal)
            .put("flipVertical", flipVertical)
            .put("straighten", straighten.toDouble())

    companion object {
        // Smallest crop side in normalized units; init allows a slightly smaller value to absorb
        // float error.
        const val MIN_SIZE = 0.02f

        fun fromJson(json: JSONObject): Geometry {
            // The version must be a number equal to 1, so 1 and 1.0 pass but the string "1" does
            // not.
            require(json["version"] is Number && json.getDouble("version") == 1.0) {
                "不支持的构图版本"
            }
            // A missing key makes the org.json getter throw JSONException before this cast.
            val turns = json["quarterTurns"] as? Number
                ?: throw IllegalStateException("构图旋转格式无效")
            // Rejects fractional turns such as 1.5; the 0..3 range is checked by init.
            require(turns.toDouble() == turns.toInt().toDouble()) {
                "构图旋转必须为90度倍数"
            }
            // Requiring real Booleans rejects strings like "true", which org.json's getBoolean
            // would otherwise accept.
            require(
                json["flipHorizontal"] is Boolean && json["flipVertical"] is Boolean,
            ) { "翻转参数无效" }
            // Construction runs the init checks, so out-of-range values throw
            // IllegalArgumentException.
            return Geometry(
                left = json.finiteNumber("left"),
                top = json.finiteNumber("top"),
                right = json.finiteNumber("right"),
                bottom = json.finiteNumber("bottom"),
                quarterTurns = turns.toInt(),
                flipHorizontal = json.getBoolean("flipHorizontal"),
                flipVertical = json.getBoolean("flipVertical"),
                straighten = json.finiteNumber("straighten"),
            )
        }

        private fun JSONObject.finiteNumber(key: String): Float {
            // A double beyond Float range becomes infinite after toFloat and fails the finiteness
            // check.
            val value = (get(key) as? Number)?.toFloat()
                ?: throw IllegalStateException("构图参数必须是数字")
            require(value.isFinite()) { "构图参数必须有限" }
            return value
        }
    }
}
