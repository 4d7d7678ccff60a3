/*
 * Holds the JPEG export settings and estimates the output size.
 */
package com.oblano.color.model

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

data class ExportOptions(
    val quality: Int = 95,
    val longEdge: Int = 0,
    val nameSuffix: String = "",
) {
    fun validated(): ExportOptions {
        require(quality in 60..100) { "JPEG 质量需为 60～100" }
        // A longEdge of 0 means no long-edge limit is applied in estimatedSize.
        require(longEdge in setOf(0, 2048, 4096)) { "不支持的导出长边" }
        require(nameSuffix.length <= 32 && nameSuffix.all { it.isLetterOrDigit() || it in " _-" }) {
            "文件名备注仅支持 32 个以内的文字、数字、空格、横线或下划线"
        }
        // Trimming happens after the check, so surrounding spaces count toward the 32-character
        // limit.
        return copy(nameSuffix = nameSuffix.trim())
    }

    /** 估算最终导出尺寸（受长边、最大边长和最大像素数限制）。 */
    fun estimatedSize(width: Int, height: Int, geometry: Geometry = Geometry()): Pair<Int, Int> {
        // Throws if the options are invalid, before any size is computed.
        val safeOptions = validated()
        require(width > 0 && height > 0) { "图片尺寸无效" }
        val (cropWidth, cropHeight) = geometry.outputSize(width, height)
        // The smallest of three factors wins. For a 6000x4000 crop with longEdge 2048, the factors
        // are 0.341, 1.365 and 1.0, giving 2048x1365. The edge and pixel limits use the uncropped
        // size.
        val scale = minOf(
            if (safeOptions.longEdge == 0) 1.0 else minOf(1.0, safeOptions.longEdge.toDouble() / maxOf(cropWidth, cropHeight)),
            8192.0 / maxOf(width, height),
            sqrt(24_000_000.0 / (width.toLong() * height)),
        )
        // Each side is at least 1 pixel, even after heavy scaling.
        return max(1, (cropWidth * scale).roundToInt()) to
            max(1, (cropHeight * scale).roundToInt())
    }
}
