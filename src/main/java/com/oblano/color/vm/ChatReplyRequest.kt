/*
 * Runs one chat round trip started by AiViewModel.send. It builds a system prompt from the persona
 * and mood, sends it with the latest window of history, appends the reply and saves the chat. On
 * failure it rolls back the user turn and its attachments, and busy is cleared at the end in every
 * case.
 */
package com.oblano.color.vm

import com.oblano.color.data.AiHistoryStore
import com.oblano.color.data.CompanionProfile
import com.oblano.color.engine.CompanionEngine
import com.oblano.color.media.AiAttachment
import com.oblano.color.media.AiClient
import com.oblano.color.media.ChatTurn

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 发送用户消息并获取 AI 回复。 */
internal class ChatReplyRequest(
    private val activePersona: CompanionProfile,
    private val activeMood: String?,
    private val history: List<ChatTurn>,
    private val model: AiViewModel,
    private val pending: List<AiAttachment>
) {
    suspend operator fun invoke() {
        try {
            val prompt = CompanionEngine.buildContextualSystemPrompt(activePersona, activeMood)
            val context = history.takeLast(CompanionEngine.RECENT_WINDOW_TURNS)
            val sendList = listOf(ChatTurn("system", prompt)) + context
            val reply = AiClient.chat(model.config.chat, sendList, reasoningEffort = model.config.reasoningEffort)
            // Appends to the live model.chat rather than history, then keeps the newest 60 turns.
            val next = (model.chat + ChatTurn("assistant", reply)).takeLast(60)
            model.chat = next
            withContext(Dispatchers.IO) { AiHistoryStore.saveChat(model.getApplication(), next) }
            // Auto-consolidates once the chat reaches the threshold and at least 6 turns were
            // added since the last consolidation, for example 30 turns against a stored count of
            // 24.
            if (next.size >= CompanionEngine.COMPRESS_THRESHOLD_TURNS && next.size - model.lastConsolidatedCount >= 6 && !model.memoryBusy) {
                model.consolidateMemoryNow(false)
            }
        } catch (e: Throwable) {
            if (e is CancellationException) {
                throw e
            }
            // history ends with the turn added by send, so dropping it restores the earlier chat.
            model.chat = history.dropLast(1)
            model.attachments = pending
            model.status = e.message ?: "模型请求失败"
        } finally {
            model.busy = false
        }
    }
}
