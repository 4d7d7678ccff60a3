/*
 * Defines the editing recipe for a photo: the scalar adjustments plus nested LUT, HSL, curve,
 * mask, retouch, geometry and clone-repair settings, with JSON round-tripping. `scaled` fades a
 * recipe toward the neutral state, and the `is*Neutral` properties let callers test whether whole
 * groups of adjustments do nothing. `toJson` always writes the current version and leaves out
 * optional atmosphere keys that are switched off. `fromJson` reads any version from 1 to
 * `CURRENT_VERSION`, uses defaults for fields older versions lack, and rejects out-of-range detail
 * and atmosphere values with `IllegalArgumentException`.
 */
package com.oblano.color.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable value type; every change goes through `copy`, which re-runs the constructor and so the
 * `init` check below.
 */
data class EditParams(
    val version: Int = CURRENT_VERSION,

    val exposure: Float = 0f,
    val contrast: Float = 0f,
    val highlights: Float = 0f,
    val shadows: Float = 0f,
    val whites: Float = 0f,
    val blacks: Float = 0f,
    val temperature: Float = 0f,
    val tint: Float = 0f,
    val vibrance: Float = 0f,
    val saturation: Float = 0f,
    val sharpen: Float = 0f,
    val denoise: Float = 0f,
    val texture: Float = 0f,

    // 分区色彩平衡（方向 -1..1），强度为 gradeStrength（0..1）
    val shadowGrade: Float = 0f,
    val midtoneGrade: Float = 0f,
    val highlightGrade: Float = 0f,
    val gradeStrength: Float = 0f,

    val vignette: Float = 0f,
    val grain: Float = 0f,
    // 柔光/光晕
    val halation: Float = 0f,
    // 人造光补光（强度 0=关；X/Y 为归一化坐标；暖度 -1..1）
    val relightStrength: Float = 0f,
    val relightX: Float = 0.35f,
    val relightY: Float = 0.28f,
    val relightWarmth: Float = 0.4f,
    // 虚化（强度 0=关；半径 0.15..0.85）
    val bokehBlur: Float = 0f,
    val bokehRadius: Float = 0.45f,
    // 边框
    val frameStyle: FrameStyle = FrameStyle.NONE,

    val lut: LutRef? = null,
    // 8 个色相通道；缺省为恒等
    val hsl: List<HslBand> = HslRanges.identity(),
    val curves: Curves = Curves(),
    // 局部调整蒙版（最多 MAX_MASKS 个）
    val masks: List<LocalMask> = emptyList(),
    // 瑕疵修复
    val retouch: Retouch = Retouch(),
    // 透视 + 裁切
    val geometry: Geometry = Geometry(),
    // 仿制/图章修补笔刷（v13 起）
    val repairs: List<CloneStroke> = emptyList(),
) {
    init {
        // Runs for every construction path, including `copy`, `scaled` and `fromJson`, so an
        // invalid repair list can never exist inside an instance.
        CloneStroke.validate(repairs)
    }

    /** 是否为无变化的恒等配方 */
    val isNeutral: Boolean
        get() = isToneNeutral && isDetailNeutral && isAtmosphereNeutral &&
            (lut == null || lut.intensity == 0f) && isHslNeutral && curves.isIdentity && isMasksNeutral &&
            retouch.isNeutral && geometry.isIdentity && repairs.isEmpty()

    /** 是否没有任何蒙版参与调整 */
    val isMasksNeutral: Boolean
        get() = masks.all { it.isNeutral }

    /**
     * Same LUT test that `isNeutral` inlines; an attached LUT at intensity 0 counts as no LUT.
     */
    val isLutNeutral: Boolean get() = lut == null || lut.intensity == 0f

    /**
     * Uses exact float equality, so any nonzero value, however tiny, makes the group non-neutral.
     */
    val isToneNeutral: Boolean
        get() = exposure == 0f && contrast == 0f && highlights == 0f && shadows == 0f &&
            whites == 0f && blacks == 0f && temperature == 0f && tint == 0f &&
            vibrance == 0f && saturation == 0f

    val isDetailNeutral: Boolean
        get() = sharpen == 0f && denoise == 0f && texture == 0f

    /**
     * Relight position and warmth and `bokehRadius` are not checked, so moving them while their
     * strengths are 0 still counts as neutral.
     */
    val isAtmosphereNeutral: Boolean
        get() = shadowGrade == 0f && midtoneGrade == 0f && highlightGrade == 0f &&
            gradeStrength == 0f && vignette == 0f && grain == 0f &&
            halation == 0f && relightStrength == 0f && bokehBlur == 0f &&
            frameStyle == FrameStyle.NONE

    val isHslNeutral: Boolean
        get() = hsl.all { it.isIdentity }

    /** 将强度按 [amount] 等比缩放为相对恒等配方的“淡入” */
    fun scaled(amount: Float): EditParams {
        // Clamps the amount, so 1.5 acts as 1 and -0.2 acts as 0.
        val t = amount.coerceIn(0f, 1f)
        // Full strength returns the same instance instead of building a copy.
        if (t >= 1f) return this
        // Moves each curve point's y toward the diagonal y = x; for example, (0.5, 0.8) at t = 0.5
        // becomes (0.5, 0.65). At t = 0 the curve is replaced by `Curves.IDENTITY` instead of
        // being mapped.
        fun blend(c: List<CurvePoint>) =
            if (t == 0f) Curves.IDENTITY
            else c.map { p -> p.copy(y = p.x + (p.y - p.x) * t) }
        // Masks, retouch, geometry, repairs, `frameStyle`, relight position and warmth, and
        // `bokehRadius` are kept as they are; only strengths, offsets, the LUT intensity, the HSL
        // bands and the curves are faded.
        return copy(
            exposure = exposure * t,
            contrast = contrast * t,
            highlights = highlights * t,
            shadows = shadows * t,
            whites = whites * t,
            blacks = blacks * t,
            temperature = temperature * t,
            tint = tint * t,
            vibrance = vibrance * t,
            saturation = saturation * t,
            sharpen = sharpen * t,
            denoise = denoise * t,
            texture = texture * t,
            shadowGrade = shadowGrade * t,
            midtoneGrade = midtoneGrade * t,
            highlightGrade = highlightGrade * t,
            gradeStrength = gradeStrength * t,
            vignette = vignette * t,
            grain = grain * t,
            halation = halation * t,
            relightStrength = relightStrength * t,
            bokehBlur = bokehBlur * t,
            lut = lut?.copy(intensity = lut.intensity * t),
            hsl = hsl.map { band ->
                HslBand(band.hue * t, band.saturation * t, band.luminance * t)
            },
            curves = Curves(
                master = blend(curves.master),
                red = blend(curves.red),
                green = blend(curves.green),
                blue = blend(curves.blue),
            ),
        )
    }

    fun toJson(): JSONObject {
        // HSL bands are written in list order; `fromJson` reads them back by index, so the order
        // must stay stable.
        val hslArr = JSONArray().apply { hsl.forEach { put(it.toJson()) } }
        return JSONObject()
            .put("version", version)
            .put("exposure", exposure)
            .put("contrast", contrast)
            .put("highlights", highlights)
            .put("shadows", shadows)
            .put("whites", whites)
            .put("blacks", blacks)
            .put("temperature", temperature)
            .put("tint", tint)
            .put("vibrance", vibrance)
            .put("saturation", saturation)
            .put("sharpen", sharpen)
            .put("denoise", denoise)
            .put("texture", texture)
            .put("shadowGrade", shadowGrade)
            .put("midtoneGrade", midtoneGrade)
            .put("highlightGrade", highlightGrade)
            .put("gradeStrength", gradeStrength)
            .put("vignette", vignette)
            .put("grain", grain).also { o ->
                if (halation != 0f) o.put("halation", halation)
                // Position and warmth are saved only with a nonzero strength. Otherwise a reload
                // gives the defaults 0.35, 0.28 and 0.4, not the values held here.
                if (relightStrength != 0f) {
                    o.put("relightStrength", relightStrength)
                    o.put("relightX", relightX)
                    o.put("relightY", relightY)
                    o.put("relightWarmth", relightWarmth)
                }
                // Same rule as relight: `bokehRadius` is lost on save while `bokehBlur` is 0.
                if (bokehBlur != 0f) {
                    o.put("bokehBlur", bokehBlur)
                    o.put("bokehRadius", bokehRadius)
                }
                // Missing `frameStyle` is read back through `FrameStyle.fromId("none")`.
                if (frameStyle != FrameStyle.NONE) o.put("frameStyle", frameStyle.id)
            }
            .put("lut", lut?.toJson() ?: JSONObject.NULL)
            .put("hsl", hslArr)
            .put("curves", curvesToJson(curves))
            .put("masks", JSONArray().apply { masks.forEach { put(it.toJson()) } })
            .put("retouch", retouch.toJson())
            .put("geometry", geometry.toJson())
            .put("repairs", JSONArray().apply { repairs.forEach { put(it.toJson()) } })
    }

    companion object {
        /** 当前配方版本 */
        const val CURRENT_VERSION = 14
        /**
         * Checked only in `fromJson` for v3 and later; the constructor does not enforce it.
         */
        const val MAX_MASKS = 4

        /** 旧版本缺失的字段取默认值 */
        fun fromJson(o: JSONObject): EditParams {
            // A recipe with no version key is parsed as version 1.
            val v = o.optInt("version", 1)
            require(v in 1..CURRENT_VERSION) { "不支持的编辑配方版本：$v" }
            // v13 之前的配方不能带仿制笔触
            val repairArray = if (o.has("repairs")) o.getJSONArray("repairs") else JSONArray()
            // Checks the repair count and the version before any stroke is parsed, so bad input
            // fails early.
            require(v >= 13 || repairArray.length() == 0) { "旧版配方不能包含仿制修补" }
            require(repairArray.length() <= CloneStroke.MAX_STROKES) { "仿制笔迹数量超限" }
            val hslArray = o.optJSONArray("hsl")
            // The HSL array is used only at exactly `HslRanges.COUNT` entries; any other length
            // falls back to identity without raising an error.
            val hsl = if (hslArray != null && hslArray.length() == HslRanges.COUNT) {
                List(HslRanges.COUNT) { i -> HslBand.fromJson(hslArray.getJSONObject(i)) }
            } else HslRanges.identity()
            val repairs = List(repairArray.length()) { i -> CloneStroke.fromJson(repairArray.getJSONObject(i)) }

            return EditParams(
                version = CURRENT_VERSION,
                exposure = o.optDouble("exposure", 0.0).toFloat(),
                contrast = o.optDouble("contrast", 0.0).toFloat(),
                highlights = o.optDouble("highlights", 0.0).toFloat(),
                shadows = o.optDouble("shadows", 0.0).toFloat(),
                whites = o.optDouble("whites", 0.0).toFloat(),
                blacks = o.optDouble("blacks", 0.0).toFloat(),
                temperature = o.optDouble("temperature", 0.0).toFloat(),
                tint = o.optDouble("tint", 0.0).toFloat(),
                vibrance = o.optDouble("vibrance", 0.0).toFloat(),
                saturation = o.optDouble("saturation", 0.0).toFloat(),
                sharpen = parseDetail(v, o, "sharpen"),
                denoise = parseDetail(v, o, "denoise"),
                texture = parseDetail(v, o, "texture"),
                shadowGrade = parseAtmosphere(v, o, "shadowGrade", -1f),
                midtoneGrade = parseAtmosphere(v, o, "midtoneGrade", -1f),
                highlightGrade = parseAtmosphere(v, o, "highlightGrade", -1f),
                gradeStrength = parseAtmosphere(v, o, "gradeStrength", 0f),
                vignette = parseAtmosphere(v, o, "vignette", 0f),
                grain = parseAtmosphere(v, o, "grain", 0f),
                halation = parseAtmosphere(v, o, "halation", 0f),
                relightStrength = parseAtmosphere(v, o, "relightStrength", 0f),
                relightX = parseAtmosphere(v, o, "relightX", 0f, 1f, 0.35f),
                relightY = parseAtmosphere(v, o, "relightY", 0f, 1f, 0.28f),
                relightWarmth = parseAtmosphere(v, o, "relightWarmth", -1f, 1f, 0.4f),
                bokehBlur = parseAtmosphere(v, o, "bokehBlur", 0f),
                bokehRadius = parseAtmosphere(v, o, "bokehRadius", 0.15f, 0.85f, 0.45f),
                frameStyle = FrameStyle.fromId(o.optString("frameStyle", "none")),
                // v9 前的配方一律视为无 LUT
                lut = if (v >= 9) o.opt("lut").takeIf { it != null && it != JSONObject.NULL }
                    ?.let { LutRef.fromJson(it as JSONObject) } else null,
                curves = curvesFromJson(o.optJSONObject("curves")),
                retouch = if (v >= 4) o.optJSONObject("retouch")?.let { Retouch.fromJson(it) } ?: Retouch() else Retouch(),
                geometry = if (v >= 5) Geometry.fromJson(o.getJSONObject("geometry")) else Geometry(),
                masks = when {
                    // Multi-mask format: an absent array gives no masks, and more than `MAX_MASKS`
                    // entries are rejected.
                    v >= 3 -> {
                        val maskArray = o.optJSONArray("masks") ?: JSONArray()
                        require(maskArray.length() <= MAX_MASKS) { "蒙版数量过多：${maskArray.length()}" }
                        List(maskArray.length()) { i -> LocalMask.fromJson(maskArray.getJSONObject(i)) }
                    }
                    // Version 2 stored at most one mask under `localMask`; it becomes a list of
                    // zero or one mask.
                    v == 2 -> listOfNotNull(o.optJSONObject("localMask")?.let { LocalMask.fromJson(it) })
                    else -> emptyList()
                },
                hsl = hsl,
                repairs = repairs,
            )
        }

        /** v6+ 的细节参数：须为 0..1 内的有限数值 */
        private fun parseDetail(v: Int, o: JSONObject, key: String): Float {
            // Detail keys did not exist before v6, and a missing key means off.
            if (v < 6) return 0f
            val n = o.opt(key) ?: return 0f
            // A string such as "0.5" is rejected, not parsed.
            require(n is Number) { "细节参数无效：$key" }
            val f = n.toFloat()
            // For example, 1.2, -0.1 or NaN each raise `IllegalArgumentException`; 0 and 1 pass.
            require(!(f.isInfinite() or f.isNaN()) && f in 0f..1f) { "细节参数超出范围：$key" }
            return f
        }

        /** v7+ 的氛围参数：须为 [min]..[max] 内的有限数值；v6 及更早取 [fallback] */
        private fun parseAtmosphere(
            v: Int, o: JSONObject, key: String, min: Float, max: Float = 1f, fallback: Float = 0f,
        ): Float {
            // Before v7, each key takes its own fallback, so relight position keeps its on-screen
            // default instead of 0.
            if (v < 7) return fallback
            val n = o.opt(key) ?: return fallback
            require(n is Number) { "氛围参数无效：$key" }
            val f = n.toFloat()
            // For example, `bokehRadius` 0.1 fails against the range 0.15..0.85, while a missing
            // key gives 0.45.
            require(!(f.isInfinite() or f.isNaN()) && f in min..max) { "氛围参数超出范围：$key" }
            return f
        }

        private fun curvesToJson(c: Curves) = JSONObject()
            .put("master", pointsToJson(c.master))
            .put("red", pointsToJson(c.red))
            .put("green", pointsToJson(c.green))
            .put("blue", pointsToJson(c.blue))

        /**
         * Each point is stored as a two-element `[x, y]` array; `pointsFromJson` relies on that
         * shape.
         */
        private fun pointsToJson(points: List<CurvePoint>) = JSONArray().apply {
            points.forEach { put(JSONArray().put(it.x.toDouble()).put(it.y.toDouble())) }
        }

        private fun curvesFromJson(o: JSONObject?): Curves =
            o?.let {
                Curves(
                    master = pointsFromJson(it.optJSONArray("master")),
                    red = pointsFromJson(it.optJSONArray("red")),
                    green = pointsFromJson(it.optJSONArray("green")),
                    blue = pointsFromJson(it.optJSONArray("blue")),
                )
            } ?: Curves()

        private fun pointsFromJson(a: JSONArray?): List<CurvePoint> {
            // Fewer than two points cannot describe a curve, so the channel resets to identity.
            if (a == null || a.length() < 2) return Curves.IDENTITY
            return List(a.length()) { i ->
                val pair = a.getJSONArray(i)
                CurvePoint(pair.getDouble(0).toFloat(), pair.getDouble(1).toFloat())
            }.sortedBy { it.x }
        }
    }
}
