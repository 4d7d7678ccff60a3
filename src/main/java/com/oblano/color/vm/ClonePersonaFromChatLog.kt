/*
 * Turns a pasted chat transcript into a new, non-built-in companion profile and makes it active.
 * The transcript and speaker name become a prompt for the chat model, and the reply is parsed into
 * the profile's title, subtitle, system prompt and initial memories. The shared profile list and
 * active id change only under profileMutex.
 */
package com.oblano.color.vm

import com.oblano.color.data.CompanionProfile
import com.oblano.color.engine.CompanionEngine
import com.oblano.color.media.AiClient
import com.oblano.color.media.ChatTurn
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 把一段聊天记录文本转成「克隆人格」：AI 从对话样本里抽取人格提示词，
 * 并提取双方的「共同记忆」，生成新人格后设为当前人格。失败只提示状态。
 */
internal suspend fun AiViewModel.clonePersonaFromChatLogTask(
    rawTranscript: String,
    targetSpeakerName: String,
    avatarStyle: String,
    onCloned: () -> Unit,
) {
    try {
        val prompt = CompanionEngine.buildPersonaClonePrompt(rawTranscript, targetSpeakerName)
        val raw = AiClient.chat(config.chat, listOf(ChatTurn("user", prompt)), maxTokens = 1200, temperature = 0.4)
        val displayName = targetSpeakerName.trim().ifEmpty { "记忆里的TA" }
        val result = CompanionEngine.parseClonedPersona(raw, displayName)
        val profile = CompanionProfile(
            id = "cloned_${UUID.randomUUID().toString().take(8)}",
            title = result.title,
            subtitle = result.subtitle,
            systemPrompt = result.systemPrompt,
            avatarStyle = avatarStyle,
            isBuiltIn = false,
            coreMemories = result.initialMemories,
        )
        // Holding the lock from reading profiles through saving stops a concurrent edit from
        // slipping in between and being overwritten by next.
        profileMutex.withLock {
            val next = profiles + profile
            profiles = next
            activePersonaId = profile.id
            withContext(Dispatchers.IO) { saveClonedPersona(this@clonePersonaFromChatLogTask, next, profile) }
        }
        status = "已从聊天记录成功生成人格「${profile.title}」，并提取了 ${profile.coreMemories.size} 条共同记忆"
        onCloned()
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine really stops instead of showing a failure
        // status.
        if (e is CancellationException) throw e
        status = "聊天记录分析失败：${e.message}"
    } finally {
        // This runs on success, failure and cancellation alike.
        cloningBusy = false
    }
}
