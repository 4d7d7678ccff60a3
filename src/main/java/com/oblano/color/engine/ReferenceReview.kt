/*
 * Holds the results of a reference check and derives from them user-facing warnings and a
 * suggested blend strength.
 */
package com.oblano.color.engine

data class ReferenceReview(
    val selectedCount: Int,
    val readableCount: Int,
    val duplicates: List<Pair<Int, Int>>,
    val bright: List<Int>,
    val dark: List<Int>,
    val flat: List<Int>,
    val unreadable: List<Int>,
    val scenes: Map<String, Int>
) {
    /**
     * Scenes count as mixed when more than one scene is present and the largest covers under 70%
     * of readable images. For example, with 10 readable images, a top scene of 6 is below 7, so
     * they are mixed.
     */
    val mixedScenes: Boolean get() = scenes.size > 1 && (scenes.values.maxOrNull() ?: 0) < readableCount * .70f

    /**
     * The list is rebuilt on each access, and the order of the checks sets the order of the
     * warnings.
     */
    val warnings: List<String> get() = buildList {
        if (readableCount < 5) add("只有 ${readableCount} 张可读参考，建议选择 5～15 张风格一致的照片")
        if (duplicates.isNotEmpty()) add("${duplicates.size} 张参考采样画面相同，可能重复：" + duplicates.joinToString("、") { "${it.first} 与 ${it.second}" })
        if (bright.isNotEmpty()) add("第 ${bright.joinToString("、")} 张亮部大量接近纯白")
        if (dark.isNotEmpty()) add("第 ${dark.joinToString("、")} 张暗部大量接近纯黑")
        if (flat.isNotEmpty()) add("第 ${flat.joinToString("、")} 张亮度层次较少")
        if (mixedScenes) add("参考集包含多种场景，直接合并可能减弱单一风格")
        if (unreadable.isNotEmpty()) add("第 ${unreadable.joinToString("、")} 张无法读取，确认后只使用可读照片")
    }

    fun suggestedStrength(confidence: Float): Float = when {
        // The first matching branch wins. Mixed scenes, fewer than 3 readable images after
        // subtracting duplicate pairs, or confidence under 0.50 all give 0.40.
        mixedScenes || readableCount - duplicates.size < 3 || confidence < .50f -> .40f
        // 0.80 needs no warnings and confidence of at least 0.75. Anything else gets 0.60.
        warnings.isEmpty() && !(confidence < .75f) -> .80f
        else -> .60f
    }
}
