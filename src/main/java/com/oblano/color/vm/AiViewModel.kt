/*
 * Holds the Compose-observable state for the companion chat and image workspace, and turns UI
 * actions into background work. Startup data is read once on the IO dispatcher in init. `loading`
 * stays true until that read finishes, so actions that check `loading` are ignored until then.
 * Most actions update state on the main thread at once, then launch a coroutine that does file or
 * network work through withContext(Dispatchers.IO) and reports the outcome in `status`. The busy,
 * attachmentBusy and loading flags keep the actions that check them from overlapping. configMutex
 * serialises config writes, and profileMutex serialises read-modify-write of the profile list.
 * Helper classes such as ChatReplyRequest receive this instance and write its internal-setter
 * fields directly.
 */
package com.oblano.color.vm

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblano.color.data.AiConfig
import com.oblano.color.data.AiImageRecord
import com.oblano.color.data.AiSettingsStore
import com.oblano.color.data.CompanionProfile
import com.oblano.color.data.CompanionStore
import com.oblano.color.data.ModelEndpoint
import com.oblano.color.data.PersonaSticker
import com.oblano.color.engine.CompanionEngine
import com.oblano.color.media.AiAttachment
import com.oblano.color.media.AiAttachments
import com.oblano.color.media.AiClient
import com.oblano.color.media.ChatTurn
import com.oblano.color.media.DevImageClient
import com.oblano.color.media.DevImageStatus
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Mood presets offered to the user. selectMood records an option's label as selectedMood and sends
 * its prompt as an ordinary chat message.
 */
val COMPANION_MOODS = listOf(
    MoodOption("mist", "有些疲惫", "今天感觉有些累，想找个安静的地方喘口气，能陪我聊聊天吗？"),
    MoodOption("thought", "思绪繁杂", "最近脑子里事情有点多，心里乱糟糟的，想找你倾诉一下。"),
    MoodOption("sun", "平静放空", "现在心情还算平静，想随便聊点轻松温柔的话题。"),
    MoodOption("sparkle", "分享喜悦", "今天遇到了一件挺开心的小事，第一时间想分享给你听！"),
    MoodOption("moon", "深夜失眠", "夜深了还有点睡不着，能用温柔平静的语气陪我聊几句吗？")
)

/**
 * 图片风格标签（显示名 / 注入 prompt 的风格描述）。
 */
val IMAGE_STYLE_TAGS = listOf(
    "胶片摄影" to "Kodak Portra 400 胶片质感，自然柔和颗粒，电影级光影",
    "吉卜力治愈" to "吉卜力手绘水彩动画风格，温暖治愈的色彩与云朵光影",
    "赛博霓虹" to "雨夜霓虹反射，冷青与琥珀金电影光效，超清细节",
    "极简水墨" to "东方留白水墨意境，高级莫兰迪低饱和色调，空灵静谧",
    "梦核微光" to "柔和柔焦梦境感，黄昏丁达尔光束，浪漫情绪氛围"
)

/**
 * Extends AndroidViewModel so the helper classes can reach the Application context through
 * getApplication().
 */
class AiViewModel(application: Application) : AndroidViewModel(application) {
    // Replaced as a whole object, usually by copy() in the update helpers, so each change
    // recomposes observers.
    var config by mutableStateOf(AiConfig())
        private set
    var chat by mutableStateOf<List<ChatTurn>>(emptyList())
        // The internal setter lets ChatReplyRequest append replies and roll back failed turns.
        // After each reply it is capped at the newest 60 turns.
        internal set
    // Chat size at which memory was last treated as consolidated. ChatReplyRequest compares it
    // with the chat size before auto-consolidating. It is not Compose state, so changing it never
    // recomposes.
    internal var lastConsolidatedCount = 0
    var images by mutableStateOf<List<Bitmap>>(emptyList())
        private set
    var lastPrompt by mutableStateOf("")
        private set
    var imageRecords by mutableStateOf<List<AiImageRecord>>(emptyList())
        private set
    // Starts true and is cleared in init's finally block, whether the startup read succeeded or
    // failed.
    var loading by mutableStateOf(true)
        private set
    var chatModels by mutableStateOf<List<String>>(emptyList())
        internal set
    var imageModels by mutableStateOf<List<String>>(emptyList())
        internal set
    var attachments by mutableStateOf<List<AiAttachment>>(emptyList())
        internal set
    var imageAttachments by mutableStateOf<List<AiAttachment>>(emptyList())
        internal set
    var attachmentBusy by mutableStateOf(false)
        internal set
    // Starts with the built-in defaults so `persona` has profiles to resolve before startup data
    // arrives.
    var profiles by mutableStateOf(CompanionProfile.BUILT_IN_DEFAULTS)
        internal set
    var activePersonaId by mutableStateOf(CompanionProfile.BUILT_IN_DEFAULTS.first().id)
        internal set
    // Resolves activePersonaId against profiles and falls back to the first profile when no id
    // matches. It requires profiles to be non-empty.
    val persona: CompanionProfile
        get() = profiles.firstOrNull { it.id == activePersonaId } ?: profiles.first()
    var userAvatarPath by mutableStateOf<String?>(null)
        private set
    var status by mutableStateOf<String?>(null)
        internal set
    // Shared guard for chat, generation, tool tasks, saves and clears. Each of these checks it,
    // sets it before launching, and clears it in a finally block, so only one runs at a time.
    var busy by mutableStateOf(false)
        internal set
    var generating by mutableStateOf(false)
        private set
    var cloningBusy by mutableStateOf(false)
        internal set
    var memoryBusy by mutableStateOf(false)
        internal set
    var selectedMood by mutableStateOf<String?>(null)
        private set

    var devImageStatus by mutableStateOf<DevImageStatus?>(null)
        private set
    var devImageStatusLoading by mutableStateOf(false)
        private set

    // Held around config writes so two saves never run their IO at the same time.
    private val configMutex = Mutex()
    // Held around every read-modify-write of profiles, so each queued edit starts from the
    // previous edit's result instead of overwriting it. It is internal so helpers can take the
    // same lock.
    internal val profileMutex = Mutex()

    init {
        viewModelScope.launch {
            try {
                // All startup data is read in one IO call and then assigned on the main thread.
                val loadedInit = withContext(Dispatchers.IO) { loadStartupData(application) }
                chat = loadedInit.chat
                // Treats all but the most recent window of loaded turns as already consolidated.
                // For example, 50 loaded turns with a window of 20 gives 30; a history shorter
                // than the window gives 0.
                lastConsolidatedCount = (loadedInit.chat.size - CompanionEngine.RECENT_WINDOW_TURNS).coerceAtLeast(0)
                imageRecords = loadedInit.images
                config = loadedInit.config
                profiles = loadedInit.profiles
                // Falls back to the first loaded profile when the stored active id matches none of
                // them.
                activePersonaId = if (loadedInit.profiles.any { it.id == loadedInit.activeId }) loadedInit.activeId else loadedInit.profiles.first().id
                userAvatarPath = loadedInit.userAvatar
                chatModels = loadedInit.chatModels
                imageModels = loadedInit.imageModels
                // It launches its own coroutine and returns at once, so clearing `loading` does
                // not wait for the fetch.
                refreshDevImageStatus()
            } catch (error: Exception) {
                // Cancellation is rethrown so that shutting down the scope is not reported as a
                // history read failure.
                if (error is CancellationException) throw error
                status = "历史读取失败，请重开工作台重试"
            } finally {
                loading = false
            }
        }
    }

    // Switches the persona in memory immediately and persists the id in the background without
    // awaiting the write.
    fun selectPersona(profile: CompanionProfile) {
        activePersonaId = profile.id
        viewModelScope.launch(Dispatchers.IO) {
            CompanionStore.saveActivePersonaId(getApplication(), profile.id)
        }
    }

    // The mood stays selected for later sends. It is sent right away only when nothing is busy and
    // startup has finished; send applies its own gates on top of that.
    fun selectMood(mood: MoodOption) {
        selectedMood = mood.label
        if (!busy && !loading) {
            send(mood.prompt)
        }
    }

    // Copies the picked image on IO and stores the returned path. A failure only sets `status` and
    // keeps the previous avatar path.
    fun uploadUserAvatar(uri: Uri) {
        viewModelScope.launch {
            try {
                userAvatarPath = withContext(Dispatchers.IO) { UserAvatarUploader(this@AiViewModel, uri)() }
                status = "已更新你的个人头像"
            } catch (error: Exception) {
                status = "头像上传失败：${error.message}"
            }
        }
    }

    fun saveCroppedUserAvatar(cropped: Bitmap) {
        viewModelScope.launch {
            try {
                userAvatarPath = withContext(Dispatchers.IO) { UserAvatarSaver(this@AiViewModel, cropped).save() }
                status = "已保存裁剪后的个人头像"
            } catch (error: Exception) {
                status = "头像保存失败：${error.message}"
            }
        }
    }

    // Runs the reset on IO first, then clears the path so the UI shows the default avatar.
    fun resetUserAvatar() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { UserAvatarReset(this@AiViewModel).run() }
            userAvatarPath = null
            status = "已恢复默认个人头像"
        }
    }

    // The avatar is saved before updateProfile records its path. updateProfile launches its own
    // locked write, so `status` is set before the profile list reaches disk.
    fun uploadPersonaAvatar(personaId: String, uri: Uri) {
        viewModelScope.launch {
            try {
                val path = withContext(Dispatchers.IO) { PersonaAvatarUploader(this@AiViewModel, personaId, uri)() }
                updateProfile(personaId) { it.copy(customAvatarPath = path) }
                status = "已更新「${persona.title}」的专属头像"
            } catch (error: Exception) {
                status = "AI 头像上传失败：${error.message}"
            }
        }
    }

    fun saveCroppedPersonaAvatar(personaId: String, cropped: Bitmap) {
        viewModelScope.launch {
            try {
                val path = withContext(Dispatchers.IO) { PersonaAvatarSaver(this@AiViewModel, personaId, cropped).save() }
                updateProfile(personaId) { it.copy(customAvatarPath = path) }
                status = "已保存裁剪后的「${persona.title}」专属头像"
            } catch (error: Exception) {
                status = "AI 头像保存失败：${error.message}"
            }
        }
    }

    // Only clears the stored path through updateProfile; no file is touched here.
    fun resetPersonaAvatar(personaId: String) {
        updateProfile(personaId) { it.copy(customAvatarPath = null) }
        status = "已恢复默认矢量艺术头像"
    }

    // Edits the profile with existingId when that id exists; otherwise it creates a new custom
    // profile and makes it active. The title is trimmed and cut to 18 characters and the subtitle
    // to 48. Blank fields get defaults, so a title of only spaces becomes the default title.
    fun saveCustomPersona(
        existingId: String?,
        title: String,
        subtitle: String,
        systemPrompt: String,
        avatarStyle: String
    ) {
        val cleanTitle = title.trim().take(18).ifEmpty { "专属伴侣" }
        val cleanSubtitle = subtitle.trim().take(48).ifEmpty { "自定义情感陪伴人格" }
        val cleanPrompt = systemPrompt.trim().ifEmpty { "你是用户的知心伴侣，请用温柔真诚的语气与用户交流。" }
        viewModelScope.launch {
            profileMutex.withLock {
                // An existingId that is null or matches no profile falls through to creating a new
                // profile instead of failing.
                val next = if (existingId != null && profiles.any { it.id == existingId }) {
                    profiles.map { profile ->
                        if (profile.id == existingId) {
                            profile.copy(title = cleanTitle, subtitle = cleanSubtitle, systemPrompt = cleanPrompt, avatarStyle = avatarStyle)
                        } else profile
                    }
                } else {
                    // The id is "custom_" plus the first 8 characters of a random UUID string.
                    val newProfile = CompanionProfile(
                        id = "custom_${UUID.randomUUID().toString().take(8)}",
                        title = cleanTitle,
                        subtitle = cleanSubtitle,
                        systemPrompt = cleanPrompt,
                        avatarStyle = avatarStyle,
                        isBuiltIn = false
                    )
                    activePersonaId = newProfile.id
                    profiles + newProfile
                }
                profiles = next
                // The write happens while the lock is held, so a following profile edit waits
                // until this list is on disk.
                withContext(Dispatchers.IO) { saveCustomPersonaState(next) }
                status = "已保存人格「$cleanTitle」"
            }
        }
    }

    // Built-in and unknown ids return early. target is captured before launch so its title is
    // still available for the message after removal.
    fun deleteCustomPersona(personaId: String) {
        val target = profiles.firstOrNull { it.id == personaId && !it.isBuiltIn } ?: return
        viewModelScope.launch {
            profileMutex.withLock {
                val next = profiles.filter { it.id != personaId }
                profiles = next
                if (activePersonaId == personaId) {
                    // When the deleted persona was active, the first remaining profile becomes
                    // active.
                    activePersonaId = next.first().id
                }
                withContext(Dispatchers.IO) { ProfileListSaver(this@AiViewModel, next)() }
                status = "已删除自定义人格「${target.title}」"
            }
        }
    }

    // Checks run synchronously before any work. The clone is refused while another clone or a busy
    // task runs, without a configured chat endpoint, or when the trimmed transcript is under 20
    // characters. cloningBusy is set before the task launches.
    fun clonePersonaFromChatLog(rawTranscript: String, targetSpeakerName: String, avatarStyle: String = "rose", onCloned: () -> Unit = {}) {
        if (cloningBusy || busy) return
        if (!config.chat.isConfigured) {
            status = "请先在「服务配置」中配置对话模型（Base URL、Key 与模型名）"
            return
        }
        if (rawTranscript.trim().length < 20) {
            status = "聊天记录内容太短，请提供至少几句对话样本"
            return
        }
        cloningBusy = true
        status = null
        viewModelScope.launch {
            clonePersonaFromChatLogTask(rawTranscript, targetSpeakerName, avatarStyle, onCloned)
        }
    }

    fun readChatLogFile(uri: Uri, onLoaded: (String) -> Unit) {
        viewModelScope.launch {
            ChatLogLoader(onLoaded, this@AiViewModel, uri).load()
        }
    }

    // The persona id is captured before launch, so the sticker goes to the persona that was active
    // at call time even if the user switches during import.
    fun addStickerToCurrentPersona(tag: String, uri: Uri) {
        val personaId = persona.id
        viewModelScope.launch {
            try {
                val sticker = withContext(Dispatchers.IO) { importSticker(this@AiViewModel, personaId, tag, uri) }
                updateProfile(personaId) { it.copy(stickers = it.stickers + sticker) }
                status = "已为「${persona.title}」添加表情包 [${sticker.tag}]"
            } catch (error: Exception) {
                status = "表情包添加失败：${error.message}"
            }
        }
    }

    fun removeStickerFromCurrentPersona(stickerId: String) {
        updateProfile(persona.id) { profile ->
            profile.copy(stickers = profile.stickers.filter { it.id != stickerId })
        }
    }

    // A sticker travels as plain text with a [STICKER:tag] marker, so it passes the same gates and
    // history handling as typed messages.
    fun sendStickerMessage(sticker: PersonaSticker) {
        send("[STICKER:${sticker.tag}]")
    }

    // Facts are trimmed and cut to 120 characters, and blank input is dropped. Exact duplicates
    // are ignored, and only the newest 30 are kept, so adding a 31st drops the oldest.
    fun addCoreMemory(fact: String) {
        val clean = fact.trim().take(120)
        if (clean.isEmpty()) return
        updateProfile(persona.id) { profile ->
            if (clean in profile.coreMemories) profile
            else profile.copy(coreMemories = (profile.coreMemories + clean).takeLast(30))
        }
    }

    // Removes by exact string equality; add never stores duplicates, so at most one entry matches.
    fun removeCoreMemory(fact: String) {
        updateProfile(persona.id) { profile ->
            profile.copy(coreMemories = profile.coreMemories - fact)
        }
    }

    // Stored trimmed and cut to 600 characters.
    fun updateMemorySummary(summary: String) {
        updateProfile(persona.id) { profile ->
            profile.copy(memorySummary = summary.trim().take(600))
        }
    }

    // manual is false for the automatic call from ChatReplyRequest, which keeps skipped runs
    // silent. A run needs a configured chat endpoint, no run in progress and at least 4 turns.
    // memoryBusy is set before launch.
    fun consolidateMemoryNow(manual: Boolean = true) {
        if (memoryBusy || !config.chat.isConfigured) {
            if (manual && !config.chat.isConfigured) status = "请先配置对话模型服务"
            return
        }
        val activePersona = persona
        val history = chat
        if (history.size < 4) {
            if (manual) status = "当前对话较少，暂无需压缩记忆"
            return
        }
        memoryBusy = true
        viewModelScope.launch {
            // Calls the overload that takes the history and persona snapshotted above, so chat
            // changes made during the run do not affect it.
            consolidateMemoryNow(history, activePersona, manual)
        }
    }

    // Applies transform to the matching profile under profileMutex and persists the whole list.
    // Callers return before this runs. An unknown id leaves the list unchanged, but the list is
    // still written.
    internal fun updateProfile(personaId: String, transform: (CompanionProfile) -> CompanionProfile) {
        viewModelScope.launch {
            profileMutex.withLock {
                val next = profiles.map { if (it.id == personaId) transform(it) else it }
                profiles = next
                withContext(Dispatchers.IO) { ProfileListSaver(this@AiViewModel, next)() }
            }
        }
    }

    // State changes immediately and the write happens in the background. A failed write only sets
    // `status`, and the in-memory config is kept.
    fun updateConfig(next: AiConfig) {
        config = next
        viewModelScope.launch {
            try {
                configMutex.withLock {
                    withContext(Dispatchers.IO) { ConfigWriter(this@AiViewModel, next)() }
                }
            } catch (error: Exception) {
                status = "配置保存失败，请重新保存"
            }
        }
    }

    // Same flow as updateConfig, but goes through ConfigSaver and confirms success in `status`.
    fun saveConfig(next: AiConfig) {
        config = next
        viewModelScope.launch {
            try {
                configMutex.withLock {
                    withContext(Dispatchers.IO) { ConfigSaver(this@AiViewModel, next).run() }
                }
                status = "配置已保存，密钥仅以密文保存在本机"
            } catch (error: Exception) {
                status = "配置保存失败，请重新保存"
            }
        }
    }

    // These setters rebuild config with one field replaced and route through updateConfig, so each
    // edit is saved immediately.
    fun updateChatEndpoint(endpoint: ModelEndpoint) = updateConfig(config.copy(chat = endpoint))

    fun updateImageEndpoint(endpoint: ModelEndpoint) = updateConfig(config.copy(image = endpoint))

    fun updateImageSize(size: String) = updateConfig(config.copy(imageSize = size))

    // Runs under runTask, so it is skipped while busy and its result string lands in `status` with
    // the label prefix. The inner call resolves to the overload taking (endpoint, image), not this
    // function.
    fun discover(image: Boolean, endpoint: ModelEndpoint) = runTask("获取模型") {
        discover(endpoint, image)
    }

    // image selects the image-generation reference list instead of the chat list. The cap counts
    // existing and new items together: with a cap of 4, three attached plus two new is rejected,
    // while three plus one is allowed.
    fun attach(uris: List<Uri>, image: Boolean) {
        if (busy || attachmentBusy || loading) return
        val existing = if (image) imageAttachments else attachments
        if (existing.size + uris.size > AiAttachments.MAX_COUNT) {
            status = "一次最多添加 4 个附件"
            return
        }
        attachmentBusy = true
        viewModelScope.launch { copyAttachments(this@AiViewModel, uris, image, existing) }
    }

    fun removeAttachment(attachment: AiAttachment, image: Boolean) {
        if (busy || attachmentBusy) return
        // Removed from state first; the file cleanup then runs on IO without being awaited.
        if (image) imageAttachments -= attachment else attachments -= attachment
        viewModelScope.launch(Dispatchers.IO) { AttachmentRemover(attachment).run() }
    }

    // State resets synchronously. Stored settings are cleared under configMutex so they cannot
    // interleave with a pending config write. The model lists are cleared after the lock is
    // released.
    fun clearConfig() {
        config = AiConfig()
        chatModels = emptyList()
        imageModels = emptyList()
        viewModelScope.launch {
            configMutex.withLock {
                withContext(Dispatchers.IO) { clearAiSettings(this@AiViewModel) }
            }
            withContext(Dispatchers.IO) { clearModelLists(this@AiViewModel) }
            status = "已清除模型配置"
        }
    }

    fun clearStatus() {
        status = null
    }

    // Both connection tests go through runTask. testImage treats a successful model listing on the
    // image endpoint as proof of connectivity and reports how many models it found.
    fun testChat() = runTask("对话模型") { AiClient.test(config.chat) }

    fun testImage() = runTask("生图模型") {
        AiClient.models(config.image).let { "连接成功，可用模型 ${it.size} 个" }
    }

    // Empty text is accepted when attachments are present. The user turn and its attachments move
    // into chat at once so the UI shows them before the reply, and ChatReplyRequest restores both
    // if the request fails.
    fun send(text: String) {
        val content = text.trim()
        if ((content.isEmpty() && attachments.isEmpty()) || busy || attachmentBusy || loading) return
        val sent = attachments
        val next = chat + ChatTurn("user", content, sent)
        chat = next
        attachments = emptyList()
        busy = true
        status = null
        // Persona and mood are captured now, so changing either during the request does not alter
        // this prompt.
        val activePersona = persona
        val currentMood = selectedMood
        viewModelScope.launch {
            ChatReplyRequest(activePersona, currentMood, next, this@AiViewModel, sent)()
        }
    }

    // devImageStatusLoading brackets the fetch. The local `status` shadows the property, so only
    // devImageStatus is updated here.
    fun refreshDevImageStatus() {
        viewModelScope.launch {
            devImageStatusLoading = true
            val installId = AiSettingsStore.deviceInstallationId(getApplication())
            val status = DevImageClient.fetchStatus(installId)
            devImageStatus = status
            devImageStatusLoading = false
        }
    }

    // Persists in the background. When enabling, it also refreshes the developer quota shown to
    // the user.
    fun setUseDeveloperImage(enabled: Boolean) {
        val next = config.copy(useDeveloperImage = enabled)
        config = next
        viewModelScope.launch(Dispatchers.IO) {
            AiSettingsStore.save(getApplication(), next)
        }
        if (enabled) {
            refreshDevImageStatus()
            status = "已切换为开发者生图模型，生图时无需自行配置密钥"
        } else {
            status = "已切换回自定义生图接口"
        }
    }

    // useDeveloperImage chooses the developer service keyed by the device installation id;
    // otherwise the user's configured image endpoint is used. count and the reference images are
    // passed unchanged to whichever client runs.
    fun generate(prompt: String, count: Int) {
        val clean = prompt.trim()
        if (clean.isEmpty() || busy || attachmentBusy || loading) return
        busy = true
        generating = true
        status = null
        lastPrompt = clean
        viewModelScope.launch {
            try {
                val generated = if (config.useDeveloperImage) {
                    val installId = AiSettingsStore.deviceInstallationId(getApplication())
                    val result = DevImageClient.generateImages(installId, clean, config.imageSize, count, imageAttachments)
                    // Only remainingCredits of the cached status changes. If nothing was fetched
                    // yet, a new enabled and available status is built with the returned credit
                    // count.
                    devImageStatus = devImageStatus?.copy(remainingCredits = result.remainingCredits) ?: DevImageStatus(enabled = true, available = true, remainingCredits = result.remainingCredits)
                    result.bitmaps
                } else {
                    AiClient.generateImages(config.image, clean, config.imageSize, count, imageAttachments)
                }
                // GeneratedImageSaver runs before any bitmap is recycled. The freshly generated bitmaps
                // are recycled right after, so the records must not depend on those Bitmap objects
                // staying usable.
                val records = withContext(Dispatchers.IO) { GeneratedImageSaver(generated, this@AiViewModel, clean).saveAndReload() }
                // images is emptied right after recycling, so the UI never draws a recycled
                // bitmap.
                images.forEach { it.recycle() }
                images = emptyList()
                generated.forEach { it.recycle() }
                imageRecords = records
                // References are dropped only after a successful generation; on failure they stay
                // attached for a retry.
                val oldImageAttachments = imageAttachments
                imageAttachments = emptyList()
                withContext(Dispatchers.IO) { UsedReferencesCleanup(oldImageAttachments).run() }
                status = null
            } catch (error: Throwable) {
                // Catches Throwable but lets cancellation propagate. busy and generating are reset
                // in finally either way.
                if (error is CancellationException) throw error
                status = error.message ?: "生成失败"
            } finally {
                generating = false
                busy = false
            }
        }
    }

    // Guarded by busy, so it is refused while chat, generation or another save runs.
    fun saveImage(bitmap: Bitmap) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { GalleryImageSaver(this@AiViewModel, bitmap)() }
                status = "已保存到相册 Pictures/OblaNo"
            } catch (error: Throwable) {
                status = error.message ?: "保存失败"
            } finally {
                busy = false
            }
        }
    }

    fun saveFile(path: String) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { GalleryFileSaver(path, this@AiViewModel)() }
                status = "已保存到相册 Pictures/OblaNo"
            } catch (error: Exception) {
                status = error.message ?: "保存失败"
            } finally {
                busy = false
            }
        }
    }

    // State clears before the disk delete, and lastConsolidatedCount returns to 0 to match the
    // empty chat. busy stays set until the delete finishes, but `status` is cleared without
    // waiting for it.
    fun clearChat() {
        if (busy || loading || attachmentBusy) return
        busy = true
        chat = emptyList()
        lastConsolidatedCount = 0
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { clearChatHistory(this@AiViewModel) }
            } finally {
                busy = false
            }
        }
        status = null
    }

    // Same pattern as clearChat, applied to in-memory bitmaps, saved records and their stored
    // history.
    fun clearImages() {
        if (busy || loading || attachmentBusy) return
        busy = true
        images = emptyList()
        imageRecords = emptyList()
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { clearImageHistory(this@AiViewModel) }
            } finally {
                busy = false
            }
        }
        status = null
    }

    // Shared runner for one-off requests. It is skipped while busy or loading and holds busy for
    // its whole duration. On success it writes "label：result" to `status`; on error it writes
    // "label：message", using a generic failure text when the message is null.
    private fun runTask(label: String, block: suspend () -> String) {
        if (busy || loading) return
        busy = true
        status = null
        viewModelScope.launch {
            try {
                status = "$label：${block()}"
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                status = "$label：${error.message ?: "请求失败"}"
            } finally {
                busy = false
            }
        }
    }

    // Returned by loadStartupData, so every startup read happens in one IO call and is applied
    // together in init.
    internal data class LoadedInit(
        val chat: List<ChatTurn>,
        val images: List<AiImageRecord>,
        val config: AiConfig,
        val profiles: List<CompanionProfile>,
        val activeId: String,
        val userAvatar: String?,
        val chatModels: List<String>,
        val imageModels: List<String>
    )

}
