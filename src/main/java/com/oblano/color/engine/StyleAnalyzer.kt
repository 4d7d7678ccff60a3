package com.oblano.color.engine

import android.graphics.Bitmap
import android.graphics.Color
import com.oblano.color.model.EditParams
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * 从参考照片归纳风格：逐张测量影调与色彩，按场景分簇，再合并为一份可直接套用的 [EditParams]。
 * 只保留统计摘要，不保留参考像素。
 */
object StyleAnalyzer {

    enum class Scene { PORTRAIT, LANDSCAPE, NIGHT, LOW_LIGHT, GENERAL }

    data class Analysis(
        val confidence: Float,
        val sceneCounts: Map<Scene, Int>,
        val swatch: Int,
        val description: String,
        val params: EditParams,
    )

    data class SceneGroup(val scene: Scene, val count: Int, val description: String)

    data class GroupedAnalysis(
        val combined: Analysis,
        val groups: List<SceneGroup>,
        val dominant: Scene?,
    )

    /** 单张参考的测量值（sRGB 0..1）。 */
    private class Measure(
        val median: Float,
        val low: Float,
        val high: Float,
        val red: Float,
        val green: Float,
        val blue: Float,
        val saturation: Float,
        val shadowWarmth: Float,
        val highlightWarmth: Float,
        val edgeFalloff: Float,
        val skin: Float,
        val sky: Float,
        val foliage: Float,
    ) {
        val scene: Scene = when {
            // Dark frames with bright light sources are night scenes; dark frames without are low light.
            median < 0.16f && high > 0.70f -> Scene.NIGHT
            median < 0.22f -> Scene.LOW_LIGHT
            skin >= 0.08f -> Scene.PORTRAIT
            sky >= 0.25f || foliage >= 0.25f -> Scene.LANDSCAPE
            else -> Scene.GENERAL
        }
    }

    fun analyzeGrouped(references: List<Bitmap>): GroupedAnalysis {
        require(references.isNotEmpty()) { "没有可分析的参考照片" }
        val measures = references.map(::measure)
        val byScene = measures.groupBy { it.scene }
        val groups = byScene.entries
            .sortedWith(compareByDescending<Map.Entry<Scene, List<Measure>>> { it.value.size }.thenBy { it.key.ordinal })
            .map { (scene, items) -> SceneGroup(scene, items.size, describe(paramsOf(items))) }
        // A scene dominates only when it holds more than half of the references.
        val dominant = groups.first().takeIf { it.count * 2 > measures.size }?.scene
        return GroupedAnalysis(combine(measures), groups, dominant)
    }

    private fun combine(measures: List<Measure>): Analysis {
        val params = paramsOf(measures)
        val sceneCounts = Scene.values().associateWith { scene -> measures.count { it.scene == scene } }
            .filterValues { it > 0 }
        // Consistency: the larger the spread of brightness, contrast, warmth and saturation across
        // references, the less one recipe stands for all of them. Few references also lower it.
        val spread = listOf<(Measure) -> Float>(
            { it.median }, { it.high - it.low }, { it.red - it.blue }, { it.saturation },
        ).map { value -> deviation(measures.map(value)) }.average().toFloat()
        val consistency = (1f - spread * 4f).coerceIn(0f, 1f)
        val sampleFactor = min(1f, 0.55f + 0.09f * measures.size)
        val swatch = Color.rgb(
            (measures.map { it.red }.average() * 255).toInt().coerceIn(0, 255),
            (measures.map { it.green }.average() * 255).toInt().coerceIn(0, 255),
            (measures.map { it.blue }.average() * 255).toInt().coerceIn(0, 255),
        )
        return Analysis(
            confidence = (consistency * sampleFactor).coerceIn(0f, 1f),
            sceneCounts = sceneCounts,
            swatch = swatch,
            description = describe(params),
            params = params,
        )
    }

    /** 平均测量值 → 调色参数：把中性照片推向参考的影调与色彩。 */
    private fun paramsOf(measures: List<Measure>): EditParams {
        fun avg(value: (Measure) -> Float) = measures.map(value).average().toFloat()
        val median = avg { it.median }
        val low = avg { it.low }
        val high = avg { it.high }
        val warmth = avg { it.red - it.blue }
        val tint = avg { (it.red + it.blue) / 2f - it.green }
        val saturation = avg { it.saturation }
        val shadowWarmth = avg { it.shadowWarmth }
        val highlightWarmth = avg { it.highlightWarmth }
        // Exposure in stops between the references' median and a mid-grey sRGB 0.46, halved so a
        // style nudges rather than replaces the photo's own exposure.
        val exposure = 0.5f * log2(toLinear(median.coerceAtLeast(0.02f)) / toLinear(0.46f))
        val shadowGrade = (shadowWarmth * 3f).coerceIn(-1f, 1f)
        val highlightGrade = (highlightWarmth * 3f).coerceIn(-1f, 1f)
        return EditParams(
            exposure = exposure.coerceIn(-1f, 1f),
            contrast = ((high - low - 0.72f) * 1.6f).coerceIn(-1f, 1f),
            // Lifted blacks (faded film) and rolled-off whites.
            blacks = ((low - 0.04f) * 2.5f).coerceIn(-1f, 1f),
            whites = ((high - 0.94f) * 2.5f).coerceIn(-1f, 1f),
            temperature = (warmth * 2f).coerceIn(-1f, 1f),
            tint = (tint * 2f).coerceIn(-1f, 1f),
            saturation = ((saturation - 0.32f) * 1.5f).coerceIn(-1f, 1f),
            vibrance = ((saturation - 0.32f) * 0.75f).coerceIn(-1f, 1f),
            shadowGrade = shadowGrade,
            midtoneGrade = ((shadowGrade + highlightGrade) / 2f).coerceIn(-1f, 1f),
            highlightGrade = highlightGrade,
            gradeStrength = max(abs(shadowGrade), abs(highlightGrade)).coerceIn(0f, 1f),
            vignette = (avg { it.edgeFalloff } * 2f).coerceIn(0f, 0.6f),
        )
    }

    private fun describe(params: EditParams): String = listOf(
        when {
            params.temperature > 0.1f -> "暖调"
            params.temperature < -0.1f -> "冷调"
            else -> "中性色温"
        },
        when {
            params.exposure > 0.15f -> "明亮"
            params.exposure < -0.15f -> "低调"
            else -> "亮度适中"
        },
        when {
            params.contrast > 0.15f -> "高对比"
            params.contrast < -0.15f -> "柔和对比"
            else -> "对比自然"
        },
        when {
            params.saturation < -0.6f -> "近黑白"
            params.saturation < -0.15f -> "低饱和"
            params.saturation > 0.15f -> "浓郁色彩"
            else -> "色彩自然"
        },
    ).plus(listOfNotNull(if (params.blacks > 0.1f) "暗部褪色" else null, if (params.vignette > 0.15f) "暗角" else null))
        .joinToString(" · ")

    private fun measure(bitmap: Bitmap): Measure {
        val width = bitmap.width.coerceAtLeast(1)
        val height = bitmap.height.coerceAtLeast(1)
        // About 64×64 samples at cell centres, whatever the size.
        val grid = 64
        val lumas = FloatArray(grid * grid)
        var red = 0.0; var green = 0.0; var blue = 0.0; var sat = 0.0
        var shadowWarm = 0.0; var shadowCount = 0
        var highlightWarm = 0.0; var highlightCount = 0
        var center = 0.0; var centerCount = 0
        var edge = 0.0; var edgeCount = 0
        var skin = 0; var sky = 0; var topCount = 0; var foliage = 0
        val hsv = FloatArray(3)
        for (gy in 0 until grid) for (gx in 0 until grid) {
            val x = ((gx + 0.5f) * width / grid).toInt().coerceAtMost(width - 1)
            val y = ((gy + 0.5f) * height / grid).toInt().coerceAtMost(height - 1)
            val p = bitmap.getPixel(x, y)
            val r = Color.red(p) / 255f
            val g = Color.green(p) / 255f
            val b = Color.blue(p) / 255f
            val l = 0.2126f * r + 0.7152f * g + 0.0722f * b
            lumas[gy * grid + gx] = l
            red += r; green += g; blue += b
            Color.RGBToHSV(Color.red(p), Color.green(p), Color.blue(p), hsv)
            sat += hsv[1]
            if (l < 0.33f) { shadowWarm += r - b; shadowCount++ }
            if (l > 0.66f) { highlightWarm += r - b; highlightCount++ }
            // Centre: the middle half on both axes; edge: the outer ring of cells.
            if (gx in grid / 4 until grid * 3 / 4 && gy in grid / 4 until grid * 3 / 4) { center += l; centerCount++ }
            if (gx < grid / 8 || gx >= grid * 7 / 8 || gy < grid / 8 || gy >= grid * 7 / 8) { edge += l; edgeCount++ }
            if (SkinTone.isSkin(r.toDouble(), g.toDouble(), b.toDouble())) skin++
            // Sky: blue or bright neutral cells in the top third; foliage: green hues anywhere.
            if (gy < grid / 3) {
                topCount++
                if ((hsv[0] in 180f..250f && hsv[1] > 0.15f && hsv[2] > 0.35f) || (hsv[1] < 0.1f && hsv[2] > 0.8f)) sky++
            }
            if (hsv[0] in 70f..170f && hsv[1] > 0.2f && hsv[2] > 0.15f) foliage++
        }
        val n = lumas.size
        lumas.sort()
        val centerMean = if (centerCount == 0) 0.0 else center / centerCount
        val edgeMean = if (edgeCount == 0) 0.0 else edge / edgeCount
        return Measure(
            median = lumas[n / 2],
            low = lumas[(n * 0.05f).toInt()],
            high = lumas[(n * 0.98f).toInt()],
            red = (red / n).toFloat(),
            green = (green / n).toFloat(),
            blue = (blue / n).toFloat(),
            saturation = (sat / n).toFloat(),
            shadowWarmth = if (shadowCount == 0) 0f else (shadowWarm / shadowCount).toFloat(),
            highlightWarmth = if (highlightCount == 0) 0f else (highlightWarm / highlightCount).toFloat(),
            // Relative darkening of the border against the centre; brighter borders give 0.
            edgeFalloff = if (centerMean <= 0.0) 0f else ((centerMean - edgeMean) / centerMean).toFloat().coerceAtLeast(0f),
            skin = skin.toFloat() / n,
            sky = if (topCount == 0) 0f else sky.toFloat() / topCount,
            foliage = foliage.toFloat() / n,
        )
    }

    private fun deviation(values: List<Float>): Float {
        if (values.size < 2) return 0f
        val mean = values.average()
        return sqrt(values.sumOf { (it - mean) * (it - mean) } / values.size).toFloat()
    }

    /** sRGB → 线性光。 */
    private fun toLinear(value: Float): Float =
        if (value <= 0.04045f) value / 12.92f else ((value + 0.055f) / 1.055f).pow(2.4f)
}
