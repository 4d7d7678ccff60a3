package com.oblano.color.ui

import java.math.BigDecimal
import java.math.RoundingMode

// === 파라미터 텍스트 입력 ===
// 슬라이더 값을 정밀 수정하기 위한 소형 숫자 입력 칸. 값은 scale 배로 표시한다.

data class ParameterInput(
    val range: ClosedFloatingPointRange<Float>, // 입력값의 허용 범위(비율 단위)
    val scale: Float = 100f,                    // 표시 배수(기본 100배)
    val unit: String = ""                       // 단위 접미(%)
) {
    init {
        // 0 이하 배율 또는 비정상 범위로 NaN·Inf 값이 파라미터에 전파되는 것을 차단
        require(scale.isFinite() && scale > 0f)
        require(range.start.isFinite() && range.endInclusive.isFinite() && range.start <= range.endInclusive)
    }

    // 값→표시 문자열. 배수는 BigDecimal로 계산해 부동소수점 꼬리를 제거
    fun format(value: Float): String =
        BigDecimal(value.toString()).multiply(BigDecimal(scale.toString()))
            .setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    // 힌트/도움말용 표시 배수 범위 한 줄(예: -10 ～ 50 %)
    val hint: String
        get() = "${format(range.start)} ～ ${format(range.endInclusive)}${if (unit.isEmpty()) "" else " $unit"}"

    // 입력 문자열 파싱: 공백·전각 숫자/기호/쉼표 소수점을 정규화한 뒤 정확한 소수(BigDecimal) 기준 범위 검사.
    // 유효하면 실제 값, 무효면 null. 음수는 범위가 허용할 때만.
    fun parse(text: String): Float? {
        val clean = text.trim()
            // 유니코드 마이너스 기호(−)/전각 부호를 ASCII 부호로 정규화
            .map { ch ->
                when (ch) {
                    '\u2212' -> '-'
                    '\uFF0B' -> '+'
                    '\uFF0D' -> '-'
                    else -> ch
                }
            }.joinToString("")
            // 전각 숫자(０-９, U+FF10..FF19)를 반각으로 변환
            .map { ch -> if (ch in '\uFF10'..'\uFF19') ch - 0xFEE0 else ch }.joinToString("")
            // 전각 소수점(．)과 로캘 쉼표 소수점(,)을 점으로 정규화
            .replace('\uFF0E', '.').replace(',', '.')
        // Caps length after normalization so overlong input is refused before regex and BigDecimal
        // work.
        if (clean.length > 32) return null
        // Only plain decimals pass; exponent forms such as 1e9 are refused here even though
        // toBigDecimalOrNull would accept them.
        if (!clean.matches(NUMBER)) return null
        val entered = clean.toBigDecimalOrNull() ?: return null
        val scaleFactor = BigDecimal(scale.toString())
        val minScaled = BigDecimal(range.start.toString()).multiply(scaleFactor)
        val maxScaled = BigDecimal(range.endInclusive.toString()).multiply(scaleFactor)
        // Bounds compare on the displayed scale in exact decimals, e.g. start 0.07 at scale 100 is
        // exactly 7, so "7" is accepted.
        if (entered < minScaled || entered > maxScaled) return null
        val candidate = (entered.toDouble() / scale.toDouble()).toFloat()
        // Dividing back in floating point can round past an endpoint, so the result is checked
        // again against range.
        if (!candidate.isFinite() || candidate !in range) return null
        return candidate
    }

    // 제출 처리: 범위 안이면 변화가 있을 때만 onChange 후 onCommit→true / 범위 밖·비수치면 false
    fun submit(text: String, current: Float, onChange: (Float) -> Unit, onCommit: () -> Unit): Boolean {
        val parsed = parse(text)
        return if (parsed != null) {
            // An unchanged value fires neither callback yet still counts as accepted.
            if (parsed != current) {
                onChange(parsed)
                onCommit()
            }
            true
        } else {
            false
        }
    }

    // 부호가 붙을 수 있는 십진 소수 형식
    private val NUMBER = Regex("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)")
}
