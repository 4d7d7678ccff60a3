/*
 * Stores a small summary of a reference-photo scene analysis and converts it to and from org.json
 * objects. toJson writes format version 1 with every field present. fromJson rebuilds the object
 * only after strict checks: the version, the allowed keys, the count ranges, the string lengths,
 * and agreement between the groups and sceneCounts. The companion's SCENES set is the one
 * whitelist for sceneCounts keys, group scenes and dominantScene.
 */
package com.oblano.color.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * 参考照片场景概览。它只保留极小的引擎友好摘要，不保留参考像素、缩略图或任何可直接还原照片的数据。
 */
data class StyleAnalysis(
    val confidence: Float,
    val sceneCounts: Map<String, Int>,
    val suggestedStrength: Float,
    val warnings: List<String>,
    val groups: List<SceneGroupInfo> = emptyList(),
    val dominantScene: String? = null
) {

    /** 场景分簇信息，只保留场景名、数量和简短描述，不包含任何像素数据。 */
    data class SceneGroupInfo(
        val scene: String,   // PORTRAIT/LANDSCAPE/NIGHT/LOW_LIGHT/GENERAL
        val count: Int,
        val description: String
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("scene", scene)
            .put("count", count)
            .put("description", description)
    }

    /**
     * Every key is always written: groups may be an empty array and dominantScene may be
     * JSONObject.NULL. fromJson accepts both forms, so its output can be read back.
     */
    fun toJson(): JSONObject {
        val groupArray = JSONArray()
        groups.forEach { groupArray.put(it.toJson()) }
        return JSONObject()
            .put("version", 1)
            .put("confidence", confidence)
            .put("sceneCounts", JSONObject(sceneCounts))
            .put("suggestedStrength", suggestedStrength)
            .put("warnings", JSONArray(warnings))
            .put("groups", groupArray)
            .put("dominantScene", dominantScene ?: JSONObject.NULL)
    }

    companion object {
        /**
         * Its size of five also caps how many groups fromJson accepts.
         */
        val SCENES = setOf("PORTRAIT", "LANDSCAPE", "NIGHT", "LOW_LIGHT", "GENERAL")

        /** 将场景标识映射为中文显示。 */
        fun sceneLabel(scene: String): String = when (scene) {
            "PORTRAIT" -> "人像"
            "LANDSCAPE" -> "风景"
            "NIGHT" -> "夜景"
            "LOW_LIGHT" -> "弱光"
            else -> "通用"
        }

        fun fromJson(json: JSONObject): StyleAnalysis {
            // Any number equal to 1.0 passes, such as 1 or 1.0. A string "1" fails because get
            // returns a String.
            if (json.get("version") !is Number || json.getDouble("version") != 1.0) {
                throw IllegalArgumentException("不支持的风格分析版本")
            }
            // 拒绝未知字段。
            if (json.keys().asSequence().any { it !in setOf("version", "confidence", "sceneCounts", "suggestedStrength", "warnings", "groups", "dominantScene") }) {
                // This key list must stay in step with the keys written by toJson, or its own
                // output would be rejected.
                throw IllegalArgumentException("风格分析包含未知字段")
            }
            val sceneObject = json.getJSONObject("sceneCounts")
            // An empty object gives an empty map. Each value must be a whole number from 1 to 15,
            // so 2.5 fails because 2.0 differs from 2.5.
            val sceneCounts = sceneObject.keys().asSequence().associateWith { key ->
                if (key !in SCENES) throw IllegalArgumentException("风格场景无效")
                // A value that is not a number throws IllegalStateException, while range failures
                // throw IllegalArgumentException. Callers must handle both exception types.
                val value = sceneObject.get(key) as? Number ?: throw IllegalStateException("场景数量无效")
                if (value.toDouble() != value.toInt().toDouble() || value.toInt() !in 1..15) throw IllegalArgumentException("场景数量无效")
                value.toInt()
            }
            // The total across scenes is also capped. For example, PORTRAIT 10 plus NIGHT 6 gives
            // 16 and is rejected.
            if (sceneCounts.values.sum() > 15) throw IllegalArgumentException("参考数量过多")
            val warningsJson = json.getJSONArray("warnings")
            // The length limit is checked before any element is read. Each warning must then be
            // 512 characters or fewer with no control characters.
            if (warningsJson.length() > 10) throw IllegalArgumentException("风格说明过多")
            val warnings = (0 until warningsJson.length()).map { index ->
                val warning = warningsJson.get(index) as? String ?: throw IllegalStateException("风格说明无效")
                if (warning.length > 512 || warning.any(Char::isISOControl)) throw IllegalArgumentException("风格说明过长或包含控制字符")
                warning
            }

            // groups 可缺省，缺省时视为空。
            val groupsJson = json.optJSONArray("groups") ?: JSONArray()
            // Together with the distinct-scene check further down, this allows at most one group
            // per scene.
            if (groupsJson.length() > SCENES.size) throw IllegalArgumentException("风格分簇过多")
            val groups = (0 until groupsJson.length()).map { index ->
                val item = groupsJson.getJSONObject(index)
                if (item.keys().asSequence().any { it !in setOf("scene", "count", "description") }) {
                    throw IllegalArgumentException("风格分簇包含未知字段")
                }
                val scene = item.getString("scene")
                if (scene !in SCENES) throw IllegalArgumentException("风格分簇场景无效")
                val count = item.get("count") as? Number ?: throw IllegalStateException("分簇数量无效")
                if (count.toDouble() != count.toInt().toDouble() || count.toInt() !in 1..15) throw IllegalArgumentException("分簇数量无效")
                val description = item.getString("description")
                if (description.length > 512 || description.any(Char::isISOControl)) {
                    throw IllegalArgumentException("分簇说明无效")
                }
                SceneGroupInfo(
                    scene = scene,
                    count = count.toInt(),
                    description = description
                )
            }
            if (groups.map { it.scene }.distinct().size != groups.size) throw IllegalArgumentException("风格分簇重复")
            // When groups exist, their counts must add up to the sceneCounts total. For example,
            // PORTRAIT 3 plus NIGHT 2 requires group counts that sum to 5. Empty groups skip this
            // check.
            if (groups.isNotEmpty() && groups.sumOf { it.count } != sceneCounts.values.sum()) {
                throw IllegalArgumentException("风格分簇数量不匹配")
            }
            // A missing or null value becomes null. A non-string value or an unknown scene throws
            // IllegalStateException.
            val dominantScene = json.opt("dominantScene")
                .takeUnless { it == null || it == JSONObject.NULL }
                ?.let { it as? String ?: throw IllegalStateException("主场景无效") }
                ?.also { if (it !in SCENES) throw IllegalStateException("主场景无效") }

            return StyleAnalysis(
                confidence = json.fraction("confidence"),
                sceneCounts = sceneCounts,
                suggestedStrength = json.fraction("suggestedStrength"),
                warnings = warnings,
                groups = groups,
                dominantScene = dominantScene
            )
        }

        /**
         * The value must be a finite number within 0 to 1 inclusive. A missing key makes get throw
         * before any range check.
         */
        private fun JSONObject.fraction(key: String): Float {
            val value = get(key) as? Number ?: throw IllegalStateException("风格分析强度无效")
            val number = value.toDouble()
            if (number.isInfinite() || number.isNaN() || number !in 0.0..1.0) throw IllegalArgumentException("风格分析强度超出范围")
            return number.toFloat()
        }
    }
}
