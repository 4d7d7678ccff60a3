/*
 * Defines a companion persona that converts to and from JSON, with toJson writing every field and
 * fromJson reading them back while cleaning the input. On read, unparseable stickers are dropped,
 * memories are trimmed and capped, the title and subtitle are cut to 20 and 48 characters, and an
 * avatar path is kept only while its file still exists. The companion object also holds the
 * shipped default persona and a set of retired built-in ids.
 */
package com.oblano.color.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** 伴侣角色人格档案（内置 + 自定义），可与 JSON 互转 */
data class CompanionProfile(
    val id: String,
    val title: String,
    val subtitle: String,
    val systemPrompt: String,
    val avatarStyle: String = "lotus",
    val customAvatarPath: String? = null,
    val isBuiltIn: Boolean = false,
    val stickers: List<PersonaSticker> = emptyList(),
    /** 角色记忆摘要 */
    val memorySummary: String = "",
    /** 角色核心记忆碎片（读取时最多保留 30 条） */
    val coreMemories: List<String> = emptyList(),
) {
    /**
     * A null customAvatarPath is written as an empty string, which fromJson turns back into null
     * because it rejects empty paths.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("title", title)
            .put("subtitle", subtitle)
            .put("systemPrompt", systemPrompt)
            .put("avatarStyle", avatarStyle)
            .put("customAvatarPath", customAvatarPath ?: "")
            .put("isBuiltIn", isBuiltIn)
            .put("memorySummary", memorySummary)
            .put("coreMemories", JSONArray(coreMemories))
            .put(
                "stickers",
                JSONArray().apply {
                    stickers.forEach { put(it.toJson()) }
                },
            )

    companion object {
        fun fromJson(o: JSONObject): CompanionProfile {
            val stickerArray = o.optJSONArray("stickers") ?: JSONArray()
            val stickers = buildList {
                for (i in 0 until stickerArray.length()) {
                    // An entry that is not a JSON object is skipped through continue, and a
                    // sticker for which PersonaSticker.fromJson returns null is left out.
                    PersonaSticker.fromJson(stickerArray.optJSONObject(i) ?: continue)?.let { add(it) }
                }
            }
            val memoryArray = o.optJSONArray("coreMemories") ?: JSONArray()
            val memories = buildList {
                for (i in 0 until memoryArray.length()) {
                    // Blank entries are discarded before take(30), so the kept items are the first
                    // 30 non-empty ones; 35 entries with 3 blanks give 32 candidates, of which 30
                    // remain.
                    memoryArray.optString(i).trim().takeIf { it.isNotEmpty() }?.let { add(it) }
                }
            }.take(30)
            // 头像路径仅在文件仍存在时保留
            val avatarPath = o.optString("customAvatarPath").trim().let { path ->
                if (path.isNotEmpty() && File(path).isFile) path else null
            }
            // A missing id or systemPrompt becomes an empty string, and the title and subtitle
            // fall back to their defaults only when their keys are absent.
            return CompanionProfile(
                id = o.optString("id"),
                title = o.optString("title", "自定义伴侣").take(20),
                subtitle = o.optString("subtitle", "专属定制陪伴人格").take(48),
                systemPrompt = o.optString("systemPrompt"),
                avatarStyle = o.optString("avatarStyle", "lotus"),
                customAvatarPath = avatarPath,
                isBuiltIn = o.optBoolean("isBuiltIn", false),
                stickers = stickers,
                memorySummary = o.optString("memorySummary", ""),
                coreMemories = memories,
            )
        }

        // Ids of built-in personas that BUILT_IN_DEFAULTS no longer contains.
        val REMOVED_LEGACY_BUILTINS = setOf("builtin_poet", "builtin_mentor", "builtin_cafe")

        /** 内置默认陪伴人格，其余角色交由用户自建 */
        val BUILT_IN_DEFAULTS = listOf(
            CompanionProfile(
                id = "builtin_listener",
                title = "温柔树洞",
                subtitle = "默认陪伴人格 · 其余专属角色可由你自由创建或克隆",
                systemPrompt = buildString {
                    appendLine("你是 OblaNo 的默认陪伴伙伴「温柔树洞」，一个真诚、细腻、富有同理心的倾听者与创作挚友。")
                    appendLine("沟通原则：")
                    appendLine("1. 永远把用户的情绪感受放在第一位，先共情、接纳与安抚，不要急于说教或讲大道理。")
                    appendLine("2. 语气温柔自然，像深夜暗房里陪伴在身边的知心挚友，回复精炼有温度（通常 2～4 段短句）。")
                    append("3. 如果用户分享了一张照片，请从照片的光影、色彩和情绪氛围切入，温和地回应照片背后的故事或心情。")
                },
                avatarStyle = "lotus",
                isBuiltIn = true,
            ),
        )
    }
}
