/*
 * Turns a photo-grading request into prompts for a language model and turns the model's text reply
 * back into an EditParams value. buildSystemPrompt fixes the JSON keys and ranges the model is
 * asked for, and buildUserPrompt adds the histogram clipping figures and the user's intent.
 * parseResponse cuts the reply down to one brace-delimited span, reads each key with clamping and
 * defaults, and layers the result over a caller-supplied base. The object holds no mutable state,
 * and parseResponse only understands the key names the system prompt requests.
 */
package com.oblano.color.engine

import com.oblano.color.model.CurvePoint
import com.oblano.color.model.Curves
import com.oblano.color.model.EditParams
import com.oblano.color.model.HslBand
import com.oblano.color.model.HslRanges
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * 把「对话意图 + 直方图统计」构造成大模型需要的提示词，
 * 再把模型返回的 JSON 解析回引擎可消费的 [EditParams]。
 */
object AiColorist {

    /**
     * Result of one parsed reply: a short display title, a one-line reason and the full parameter
     * set to apply.
     */
    data class Suggestion(
        val title: String,
        val rationale: String,
        val params: EditParams,
    )

    /** 常用胶片/调色意图（按钮标题 to 完整提示词） */
    val QUICK_PROMPTS: List<Pair<String, String>> = listOf(
        "王家卫电影感" to "王家卫电影胶片感，暖金高光与青冷阴影对比，暗部柔化并带轻微暗角与颗粒",
        "富士清透日系" to "富士胶片日系清透感，提亮阴影，肤色干净通透，青绿植物清爽柔和",
        "琥珀落日氛围" to "黄金时刻落日暖调，强化橙金余晖与柔和对比，保留高光细节",
        "银盐纪实黑白" to "经典高反差银盐黑白胶片，去饱和，层次分明的S型影调曲线与胶片颗粒",
    )

    /**
     * The ranges stated here are guidance for the model only; parseResponse clamps to its own,
     * sometimes wider, limits (exposure ±2.5, sharpen up to 1).
     */
    fun buildSystemPrompt(): String = """
    你是 OblaNo 专业照片暗房调色师。请观察用户提供的照片（及直方图统计）和调色意图，只输出一个严格合法的 JSON 对象（不要加 Markdown 代码块说明以外的多余解释），用于驱动 OpenGL 3.0 线性光调色管线。
    JSON 字段规范与取值范围：
    {
      "title": "4到10个字的配方名称",
      "rationale": "一句话说明调色思路（不超过36字）",
      "exposure": -2.0 到 2.0 (曝光 EV，0 为不变),
      "contrast": -1.0 到 1.0,
      "highlights": -1.0 到 1.0,
      "shadows": -1.0 到 1.0,
      "whites": -1.0 到 1.0,
      "blacks": -1.0 到 1.0,
      "temperature": -1.0 到 1.0 (负值偏冷蓝，正值偏琥珀暖),
      "tint": -1.0 到 1.0 (负值偏绿，正值偏洋红),
      "vibrance": -1.0 到 1.0,
      "saturation": -1.0 到 1.0 (黑白风格设为 -1.0),
      "sharpen": 0.0 到 0.6,
      "denoise": 0.0 到 0.5,
      "texture": 0.0 到 0.5,
      "shadowGrade": -1.0 到 1.0 (阴影冷暖，负冷正暖),
      "midtoneGrade": -1.0 到 1.0,
      "highlightGrade": -1.0 到 1.0 (高光冷暖，负冷正暖),
      "gradeStrength": 0.0 到 1.0 (分级总强度),
      "vignette": 0.0 到 0.6,
      "grain": 0.0 到 0.5,
      "hsl": [
        // 固定 8 个元素，顺序依次为：红、橙、黄、绿、青、蓝、紫、洋红
        {"hue": -0.5到0.5, "sat": -1.0到1.0, "lum": -1.0到1.0}
      ],
      "masterCurve": [[0.0, 0.0], [0.25, 0.22], [0.75, 0.78], [1.0, 1.0]]
    }
    注意：保持人像肤色（橙色区间）自然，曝光调整克制，避免死黑或过曝。
    """.trimIndent()

    fun buildUserPrompt(intent: String, histogram: Histogram?): String {
        // Percentages are formatted with Locale.US so the decimal separator is always a dot, e.g.
        // 3.25 becomes "3.3%".
        val histogramLine = if (histogram == null) "直方图：未采样"
        else "直方图统计：阴影溢出 %.1f%%，高光溢出 %.1f%%".format(Locale.US, histogram.clippedLowPct, histogram.clippedHighPct)
        // A blank or whitespace-only intent falls back to a generic auto-enhance request, so the
        // prompt never carries an empty requirement.
        val cleanIntent = intent.trim().ifEmpty { "根据画面内容自动优化影调层次与色彩氛围，质感自然高级" }
        return "$histogramLine\n用户调色要求：$cleanIntent\n请直接返回 JSON 对象："
    }

    fun parseResponse(rawText: String, base: EditParams = EditParams()): Suggestion {
        // Missing braces and unparsable JSON both surface as IllegalArgumentException, so callers
        // need to handle only one exception type.
        val jsonBlock = extractJsonObject(rawText) ?: throw IllegalArgumentException("AI 未返回有效的 JSON 调色配方")
        val json = runCatching { JSONObject(jsonBlock) }.getOrElse { throw IllegalArgumentException("AI 调色配方 JSON 解析失败") }

        fun floatIn(key: String, lo: Float, hi: Float, def: Float): Float {
            val value = json.optDouble(key, def.toDouble()).toFloat()
            // Non-numeric values fall back to def inside optDouble, and NaN or infinite values
            // fall back here before clamping. For example, exposure 3.1 becomes 2.5.
            return if (value.isFinite()) value.coerceIn(lo, hi) else def
        }

        // --- HSL 8色解析（兼容 sat/lum 与 saturation/luminance 两种键名）---
        val hslArray = json.optJSONArray("hsl")
        // The HSL list is used only when the array length equals HslRanges.COUNT; otherwise all
        // bands reset to identity rather than being partly filled.
        val hsl = if (hslArray != null && hslArray.length() == HslRanges.COUNT) {
            List(HslRanges.COUNT) { i ->
                val band = hslArray.optJSONObject(i)
                // A non-object entry becomes a neutral band. The short keys sat and lum take
                // priority over the full names.
                if (band == null) HslBand()
                else HslBand(
                    hue = band.optDouble("hue", 0.0).toFloat().let { if (it.isFinite()) it.coerceIn(-1f, 1f) else 0f },
                    saturation = band.optDouble("sat", band.optDouble("saturation", 0.0)).toFloat().let { if (it.isFinite()) it.coerceIn(-1f, 1f) else 0f },
                    luminance = band.optDouble("lum", band.optDouble("luminance", 0.0)).toFloat().let { if (it.isFinite()) it.coerceIn(-1f, 1f) else 0f },
                )
            }
        } else HslRanges.identity()

        // --- 主曲线点解析 ---
        val masterCurve = parseCurvePoints(json.optJSONArray("masterCurve"))

        val title = json.optString("title", "AI 智能调色")
            .trim().filterNot(Char::isISOControl).take(18).ifEmpty { "AI 智能调色" }
        val rationale = json.optString("rationale", "已根据画面影调与色彩特征生成暗房配方")
            .trim().filterNot(Char::isISOControl).take(64)

        // --- 逐字段解析，内置安全钳制范围 ---
        // Keys missing from the reply reset to 0, except sharpen, denoise and texture, which keep
        // the base value; fields not listed here come from base unchanged.
        val params = base.copy(
            exposure       = floatIn("exposure", -2.5f, 2.5f, 0f),
            contrast       = floatIn("contrast", -1f, 1f, 0f),
            highlights     = floatIn("highlights", -1f, 1f, 0f),
            shadows        = floatIn("shadows", -1f, 1f, 0f),
            whites         = floatIn("whites", -1f, 1f, 0f),
            blacks         = floatIn("blacks", -1f, 1f, 0f),
            temperature    = floatIn("temperature", -1f, 1f, 0f),
            tint           = floatIn("tint", -1f, 1f, 0f),
            vibrance       = floatIn("vibrance", -1f, 1f, 0f),
            saturation     = floatIn("saturation", -1f, 1f, 0f),
            sharpen        = floatIn("sharpen", 0f, 1f, base.sharpen),
            denoise        = floatIn("denoise", 0f, 1f, base.denoise),
            texture        = floatIn("texture", 0f, 1f, base.texture),
            // 分级
            shadowGrade    = floatIn("shadowGrade", -1f, 1f, 0f),
            midtoneGrade   = floatIn("midtoneGrade", -1f, 1f, 0f),
            highlightGrade = floatIn("highlightGrade", -1f, 1f, 0f),
            gradeStrength  = floatIn("gradeStrength", 0f, 1f, 0f),
            vignette       = floatIn("vignette", 0f, 1f, 0f),
            grain          = floatIn("grain", 0f, 1f, 0f),
            // HSL 8色
            hsl            = hsl,
            curves         = base.curves.copy(master = masterCurve),
        )
        // The returned params come from base.copy, so the base object itself is not modified.
        return Suggestion(title, rationale, params)
    }

    /** JSON 数组 → 归一化曲线点列表（按 x 排序、去重、保证首尾端点） */
    private fun parseCurvePoints(array: JSONArray?): List<CurvePoint> {
        // A missing curve, or one with fewer than two entries, yields the identity curve.
        if (array == null || array.length() < 2) return Curves.IDENTITY
        val points = mutableListOf<CurvePoint>()
        // At most the first 8 entries are read. Malformed or non-finite pairs are skipped, and the
        // rest are clamped into the unit square.
        for (i in 0 until array.length().coerceAtMost(8)) {
            val pair = array.optJSONArray(i) ?: continue
            if (pair.length() < 2) continue
            val x = pair.optDouble(0, Double.NaN).toFloat()
            val y = pair.optDouble(1, Double.NaN).toFloat()
            if (!x.isFinite() || !y.isFinite()) continue
            points += CurvePoint(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f))
        }
        val sorted = points.sortedBy { it.x }
        // 去重（x 间距需大于 0.02）
        val deduped = mutableListOf<CurvePoint>()
        for (p in sorted) {
            // Each point is compared with the last kept point, so for x = 0.10, 0.11, 0.50 the
            // 0.11 point is dropped (gap 0.01) and 0.50 is kept.
            if (deduped.isEmpty() || p.x - deduped.last().x > 0.02f) {
                deduped += p
            }
        }
        // If deduplication leaves one point, the curve cannot be pinned at both ends, so identity
        // is returned.
        if (deduped.size < 2) return Curves.IDENTITY
        // 强制首点 x=0、尾点 x=1
        deduped[0] = CurvePoint(0f, deduped.first().y)
        deduped[deduped.lastIndex] = CurvePoint(1f, deduped.last().y)
        return deduped
    }

    /** 兼容模型前后夹杂说明文字、偶发的 Markdown 围栏包裹。 */
    private fun extractJsonObject(text: String): String? {
        val first = text.indexOf('{')
        val last = text.lastIndexOf('}')
        // This takes the span from the first '{' to the last '}', which strips surrounding prose
        // or Markdown fences. It returns null when either brace is missing or '}' comes before
        // '{'.
        return if (first in 0 until last) text.substring(first, last + 1) else null
    }
}
