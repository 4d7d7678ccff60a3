/*
 * Asks the chat model to fold older conversation turns into the active profile's long-term summary
 * and core memories. It then writes the result back through updateProfile and records how much
 * history has been consolidated. Only manual runs report to the status line, so automatic runs
 * fail silently.
 */
package com.oblano.color.vm

import com.oblano.color.data.CompanionProfile
import com.oblano.color.engine.CompanionEngine
import com.oblano.color.media.AiClient
import com.oblano.color.media.ChatTurn
import java.util.concurrent.CancellationException

/**
 * 调用模型把较早的对话压缩进 [CompanionProfile.memorySummary]，
 * 并把提炼出的核心记忆合并进 [CompanionProfile.coreMemories]（去重后最多保留 30 条）。
 * `manual=true` 时把结果或失败原因显示在状态栏。
 */
internal suspend fun AiViewModel.consolidateMemoryNow(
    historySnapshot: List<ChatTurn>,
    active: CompanionProfile,
    manual: Boolean,
) {
    try {
        // The five newest turns are excluded only when there are more than ten. For example, 14
        // turns leave 9, while 8 turns are all kept.
        val old = if (historySnapshot.size > 10) historySnapshot.dropLast(5) else historySnapshot
        val prompt = CompanionEngine.buildMemoryConsolidationPrompt(
            existingSummary = active.memorySummary,
            existingCoreMemories = active.coreMemories,
            olderTurns = old.takeLast(16),
        )
        val raw = AiClient.chat(config.chat, listOf(ChatTurn("user", prompt)), maxTokens = 700, temperature = 0.3)
        val result = CompanionEngine.parseMemoryConsolidation(raw, active.memorySummary)
        // Merging starts from p, the profile handed in by updateProfile, not the earlier snapshot.
        // Trimming, dropping blanks and keeping the first copy of duplicates come before takeLast,
        // so 28 old plus 5 new distinct memories keep the newest 30.
        updateProfile(active.id) { p ->
            val merged = (p.coreMemories + result.newCoreMemories)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .takeLast(30)
            p.copy(
                memorySummary = result.updatedSummary,
                coreMemories = merged,
            )
        }
        // This is recorded only after a successful update, so a failed run leaves the previous
        // count in place.
        lastConsolidatedCount = historySnapshot.size
        if (manual) {
            status = "已提炼长期记忆摘要（新增 ${result.newCoreMemories.size} 条核心记忆）"
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        if (manual) status = "记忆提炼失败：${e.message}"
    } finally {
        memoryBusy = false
    }
}
