/*
 * Builds the text prompts sent to a language model and turns its replies back into data for a
 * companion persona. buildContextualSystemPrompt assembles a CompanionProfile's base prompt, core
 * memories, summary, optional mood and sticker tags into one prompt. The persona-clone path runs a
 * raw transcript through preprocessTranscript into a prompt, and parseClonedPersona reads the
 * reply into a ClonedPersonaSpec. The memory path formats older ChatTurns with the existing
 * summary, and parseMemoryConsolidation reads the reply into a MemoryConsolidationResult.
 * parseMessageWithStickers strips sticker tokens from replies, and the object holds no mutable
 * state.
 */
package com.oblano.color.engine

import com.oblano.color.data.CompanionProfile
import com.oblano.color.data.PersonaSticker
import com.oblano.color.media.ChatTurn
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 人格克隆与动态记忆压缩核心引擎。
 *
 * 职责：
 *  1. 上下文智能拼接：将核心设定、长期核心记忆、前序记忆摘要、当前情绪状态动态组装为 System Prompt。
 *  2. 人格克隆 JSON 解析：从 LLM 原始回复中提取 JSON 结构，无法解析时抛出异常。
 *  3. 记忆压缩引擎：将旧对话压缩为动态摘要并合并核心记忆。
 *  4. 表情/贴纸指令解析：拦截 `[STICKER:tag]` 指令并提取对应的表情包。
 */
object CompanionEngine {

    // 触发记忆归档压缩的对话总轮次阈值
    const val COMPRESS_THRESHOLD_TURNS = 14
    // 归档后保留在短期工作记忆窗口中的最近轮次
    const val RECENT_WINDOW_TURNS = 10

    // ------------------------------------------------------------------
    //  1. 上下文动态拼装系统（System Prompt Builder）
    // ------------------------------------------------------------------

    /**
     * 将人格核心设定、长期记忆节点及专属表情贴纸库组装为动态 System Prompt。
     */
    fun buildContextualSystemPrompt(
        profile: CompanionProfile,
        activeMood: String? = null
    ): String = buildString {
        // 角色核心人格引导
        append(profile.systemPrompt.trim()).append('\n')

        // 注入长期记忆字段（高权重核心记忆）
        if (profile.coreMemories.isNotEmpty()) {
            // Each optional section starts with a blank line so sections stay apart, and the final
            // trim() drops whitespace at either end of the whole prompt.
            append('\n')
            append("【长期核心记忆（关于用户与你们的共同点滴，请在对话中自然体现）】").append('\n')
            // Numbering starts at one, so memories ["a", "b"] become the lines "1. a" and "2. b".
            profile.coreMemories.forEachIndexed { index, memory ->
                append("${index + 1}. $memory").append('\n')
            }
        }

        // 注入阶段性压缩摘要（记忆流切片）
        if (profile.memorySummary.isNotBlank()) {
            append('\n')
            append("【前序对话浓缩记忆摘要（用于延续超出当前窗口的上下文）】").append('\n')
            append(profile.memorySummary.trim()).append('\n')
        }

        // 注入用户当前情绪状态（影响陪伴语气）
        if (!activeMood.isNullOrBlank()) {
            append('\n')
            append("【用户当下心情状态】用户标记当前心情为「$activeMood」，请予以贴切温和的回应。").append('\n')
        }

        // 注入表情包库使用说明
        if (profile.stickers.isNotEmpty()) {
            // distinct() lists a tag once even if several stickers share it, while the usage
            // example always shows the first sticker's tag.
            val stickerKeys = profile.stickers.map { it.tag }.distinct().joinToString("、")
            append('\n')
            append("【专属表情包库能力】").append('\n')
            append("你拥有一套专属表情包，可用标签包括：$stickerKeys。").append('\n')
            append("当聊到合适的情绪或氛围时，你可以在回复末尾或句子间输出 `[STICKER:标签名]`（例如 `[STICKER:${profile.stickers.first().tag}]`）来向用户发送你的专属表情包。").append('\n')
        }
    }.trim()

    // ------------------------------------------------------------------
    //  2. AI 人格克隆提示词与 JSON 解析
    // ------------------------------------------------------------------

    /**
     * 构建从聊天记录中提炼人格的提示词。
     */
    fun buildPersonaClonePrompt(rawTranscript: String, targetNameHint: String): String {
        // The transcript is cleaned before it is embedded, so the length cap in
        // preprocessTranscript also bounds this prompt.
        val cleanedText = preprocessTranscript(rawTranscript)
        return """
            你是一位精通语言学与性格侧写的 AI 人格克隆专家。
            ${if (targetNameHint.isBlank()) "请自动识别聊天记录中主要回应方（对方）的说话风格" else "请重点分析聊天记录中名为「${targetNameHint.trim()}」的人的说话风格"}，从以下真实聊天记录样本中提取并还原出可以直接用于角色扮演的 System Prompt。
            请仔细捕捉对方的：
            1. 语气词、口头禅、句式长短（比如是否喜欢连发短句、省去标点、用波浪号或特定语气词）
            2. 性格底色、情感表达方式、幽默感与称呼习惯
            3. 聊天记录中体现出的双方共同经历或重要事实（提取为 coreMemories）

            请只输出一个严格合法的 JSON 对象，格式如下：
            {
              "title": "角色/人格名称（2到10个字）",
              "subtitle": "一句话概括性格与语气特点（不超过28字）",
              "systemPrompt": "详细的第二人称角色设定（例如：你是…，你说话习惯…，常用口头禅有…，请完全模仿该语气与用户对话）",
              "coreMemories": [
                "从聊天记录中提取的关于用户或双方的关键记忆点1",
                "关键记忆点2"
              ]
            }

            【聊天记录样本】：
            $cleanedText
        """.trimIndent()
    }

    /**
     * 聊天记录预处理：清理空行、分隔线与系统消息，超长时只保留首尾片段。
     */
    fun preprocessTranscript(raw: String): String {
        // Lines are trimmed before filtering, so an indented "  ---" divider is removed too, and
        // any line containing either system phrase is dropped whole.
        val lines = raw.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("===") && !it.startsWith("---") }
            .filter { !it.contains("撤回了一条消息") && !it.contains("以上是打招呼的内容") }
        val text = lines.joinToString("\n")
        // 超过 6500 字符时仅保留首尾各 3200 字符，防止 Token 超长
        return if (text.length > 6500) {
            text.take(3200) + "\n...\n" + text.takeLast(3200)
        } else {
            text
        }
    }

    /**
     * initialMemories is filled from the reply's "coreMemories" array.
     */
    data class ClonedPersonaSpec(
        val title: String,
        val subtitle: String,
        val systemPrompt: String,
        val initialMemories: List<String>
    )

    /**
     * 从 LLM JSON 字符串输出中提取结构化人格对象。
     */
    fun parseClonedPersona(rawReply: String, fallbackName: String = "专属记忆人格"): ClonedPersonaSpec {
        /**
         * The span runs from the first '{' to the last '}', so a reply like "Sure: {...} done"
         * still parses, but a stray brace in the surrounding prose widens the span and makes
         * parsing fail.
         */
        val start = rawReply.indexOf('{')
        val end = rawReply.lastIndexOf('}')
        if (start < 0 || end <= start) {
            throw IllegalArgumentException("模型未返回有效的 JSON 人格配置")
        }
        /**
         * Any JSONObject failure is rethrown as IllegalArgumentException, so callers see one
         * exception type for both missing and malformed JSON.
         */
        val json = runCatching { JSONObject(rawReply.substring(start, end + 1)) }
            .getOrElse { throw IllegalArgumentException("人格配置 JSON 解析失败") }

        /**
         * Control characters are removed after trimming, then the title is cut to 16 characters;
         * if nothing is left, fallbackName is used.
         */
        val title = json.optString("title", fallbackName).trim()
            .filterNot { it.isISOControl() }
            .take(16)
            .ifEmpty { fallbackName }

        /**
         * This follows the same steps as the title, with a 44-character cap and a fixed fallback
         * sentence.
         */
        val subtitle = json.optString("subtitle", "由聊天记录还原的专属性格与语气").trim()
            .filterNot { it.isISOControl() }
            .take(44)
            .ifEmpty { "由聊天记录还原的专属性格与语气" }

        val systemPrompt = json.optString("systemPrompt", "").trim()
        /**
         * A missing or near-empty systemPrompt, under 10 characters after trimming, rejects the
         * whole persona rather than falling back.
         */
        if (systemPrompt.length < 10) {
            throw IllegalArgumentException("生成的人格设定过短，请提供更丰富的聊天记录样本")
        }

        /**
         * A missing or non-array coreMemories counts as empty, blank entries are dropped, and only
         * the first 15 are kept when the spec is built.
         */
        val memoriesArray = json.optJSONArray("coreMemories") ?: JSONArray()
        val initialMemories = (0 until memoriesArray.length())
            .map { memoriesArray.optString(it).trim() }
            .filter { it.isNotEmpty() }

        return ClonedPersonaSpec(
            title = title,
            subtitle = subtitle,
            systemPrompt = systemPrompt,
            initialMemories = initialMemories.take(15)
        )
    }

    // ------------------------------------------------------------------
    //  3. 动态记忆压缩引擎（Memory Compression Engine）
    // ------------------------------------------------------------------

    data class MemoryConsolidationResult(
        val updatedSummary: String,
        val newCoreMemories: List<String>
    )

    /**
     * 构建记忆归档压缩提示词：将旧对话记录、旧摘要发送给 LLM 精炼合并。
     */
    fun buildMemoryConsolidationPrompt(
        existingSummary: String,
        existingCoreMemories: List<String>,
        olderTurns: List<ChatTurn>
    ): String {
        /**
         * Any role other than "user" is labelled as the companion, and each turn's content is cut
         * to 300 characters to bound the prompt.
         */
        val transcript = olderTurns.joinToString("\n") { turn ->
            val role = if (turn.role == "user") "用户" else "AI伴侣"
            "$role：${turn.content.take(300)}"
        }
        /**
         * An empty memory list, like a blank summary below, is replaced by a placeholder so the
         * section is never left empty in the prompt.
         */
        val existingCoreText = if (existingCoreMemories.isEmpty()) "暂无" else existingCoreMemories.joinToString("；")

        return """
            你是 AI 伴侣的长期记忆整理引擎。请将【已有记忆摘要】与【新增历史对话】合并浓缩，并提取值得永久记住的用户偏好、经历或重要事实。
            请只输出一个严格合法的 JSON 对象：
            {
              "updatedSummary": "250字以内的浓缩前序对话脉络摘要，保留情感状态、聊过的话题与约定",
              "newCoreMemories": [
                "新增的关键长期记忆（如用户的喜好、习惯、重要经历、称呼约定；若无新增可为空数组）"
              ]
            }

            【已有长期核心记忆】：
            $existingCoreText

            【已有记忆摘要】：
            ${if (existingSummary.isNotBlank()) existingSummary else "暂无"}

            【新增历史对话】：
            $transcript
        """.trimIndent()
    }

    /**
     * 解析记忆合并压缩的结果。
     */
    fun parseMemoryConsolidation(rawReply: String, fallbackSummary: String): MemoryConsolidationResult {
        // Unlike parseClonedPersona, this parser never throws; each failure falls back to some
        // summary.
        val start = rawReply.indexOf('{')
        val end = rawReply.lastIndexOf('}')
        if (start < 0 || end <= start) {
            // 回复中没有 JSON 时，直接截取原始回复作为摘要；为空白时使用回退摘要
            return MemoryConsolidationResult(rawReply.take(400).ifBlank { fallbackSummary }, emptyList())
        }
        // JSON that is present but malformed discards the whole reply and returns fallbackSummary
        // with no new memories.
        val json = runCatching { JSONObject(rawReply.substring(start, end + 1)) }.getOrNull()
            ?: return MemoryConsolidationResult(fallbackSummary, emptyList())

        // The summary is capped at 500 characters and replaced by fallbackSummary if empty; new
        // memories are capped at 10.
        val updatedSummary = json.optString("updatedSummary", fallbackSummary).trim().take(500)
        val memoriesArray = json.optJSONArray("newCoreMemories") ?: JSONArray()
        val newMemories = (0 until memoriesArray.length())
            .map { memoriesArray.optString(it).trim() }
            .filter { it.isNotEmpty() }

        return MemoryConsolidationResult(
            updatedSummary = updatedSummary.ifEmpty { fallbackSummary },
            newCoreMemories = newMemories.take(10)
        )
    }

    // ------------------------------------------------------------------
    //  4. 表情包指令解析器（Sticker Token Parser）
    // ------------------------------------------------------------------

    data class ParsedReplySegment(
        val text: String,
        val sticker: PersonaSticker? = null
    )

    /**
     * Case-insensitive, tolerant of spaces around the tag, and lazy up to the first ']', so
     * "[sticker: happy ]" captures "happy".
     */
    private val STICKER_REGEX = Regex("\\[STICKER:\\s*([^\\]]+?)\\s*]", RegexOption.IGNORE_CASE)

    /**
     * 解析 LLM 回复中可能包含的 `[STICKER:tag]` 表情发送指令。
     */
    fun parseMessageWithStickers(
        content: String,
        stickers: List<PersonaSticker>
    ): Pair<String, List<PersonaSticker>> {
        /**
         * Fast path: with no stickers or no token, the content is returned unchanged, so tokens
         * stay visible when the sticker list is empty.
         */
        if (stickers.isEmpty() || !content.contains("[STICKER:", ignoreCase = true)) {
            return content to emptyList()
        }

        val foundStickers = mutableListOf<PersonaSticker>()
        val cleaned = STICKER_REGEX.replace(content) { matchResult ->
            val tag = matchResult.groupValues[1].trim()
            // An exact case-insensitive match wins first, then containment in either direction;
            // for token "grin" and stickers ["big grin"], the second check matches, and list order
            // breaks ties.
            val match = stickers.firstOrNull { it.tag.equals(tag, ignoreCase = true) }
                ?: stickers.firstOrNull { it.tag.contains(tag, ignoreCase = true) || tag.contains(it.tag, ignoreCase = true) }
            if (match != null) {
                // A token repeated twice adds the same sticker twice, in the order the tokens
                // appear.
                foundStickers.add(match)
                "" // 隐藏表情包指令文本
            } else {
                matchResult.value // 保留未识别的标签文本
            }
        }

        /**
         * Trimming removes whitespace left where tokens stood at either end, but gaps left by
         * removed tokens in the middle of the text remain.
         */
        return cleaned.trim() to foundStickers
    }
}
