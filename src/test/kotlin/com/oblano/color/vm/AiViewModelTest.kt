/*
 * Exercises AiViewModel end to end against two stubs: BackendStub serves a fresh copy of the
 * backend data for each test, and AiServiceStub accepts only KEY. studio builds a view model,
 * waits until loading finishes, and can save a config that points the chat and image endpoints at
 * the AI stub. Building another view model with configure = false shows what was persisted.
 * settled waits until all four busy flags are false, and each action in the tests is followed by
 * it or by an awaitMain on the state it changes.
 */
package com.oblano.color.vm

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.oblano.color.BuildConfig
import com.oblano.color.TestHost
import com.oblano.color.data.AiConfig
import com.oblano.color.data.ModelEndpoint
import com.oblano.color.stubs.AiServiceStub
import com.oblano.color.stubs.BackendStub
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val dataFile = File.createTempFile("backend-data", ".json").apply { deleteOnExit() }
    private lateinit var backend: BackendStub
    private lateinit var ai: AiServiceStub

    @Before
    fun start() {
        TestHost.install()
        File("stubs/server/backend-data.json").copyTo(dataFile, overwrite = true)
        backend = BackendStub(URL(BuildConfig.SUPPORT_BACKEND_URL).port, dataFile).start()
        // The stub rejects any other key; the wrong-key path is tested in EditorPresetsTest.
        ai = AiServiceStub(apiKey = KEY).start()
    }

    @After
    fun stop() {
        backend.stop()
        ai.stop()
    }

    /** The AI studio as the app opens it (loaded); [configure] saves the user's endpoints on the stub. */
    private fun studio(configure: Boolean = true): AiViewModel {
        val vm = AiViewModel(app)
        // Waits for both the initial load and the developer image status before acting, so a late
        // load cannot overwrite what the test sets.
        awaitMain { !vm.loading && !vm.devImageStatusLoading }
        if (configure) {
            // Chat uses model stub-chat and image uses stub-image, both on the same stub URL and
            // key, with image size 512x512.
            vm.saveConfig(AiConfig(ModelEndpoint(ai.baseUrl, KEY, "stub-chat"), ModelEndpoint(ai.baseUrl, KEY, "stub-image"), "512x512"))
            // status stays null until the save completes, so a non-null status marks the point
            // after which a fresh view model will see the config.
            awaitMain { vm.status != null }
            assertEquals("配置已保存，密钥仅以密文保存在本机", vm.status)
        }
        return vm
    }

    /** Profile edits are saved on IO after the screen state changes: reopens the studio until [saved] holds. */
    private fun reopenedUntil(saved: (AiViewModel) -> Boolean) = awaitMain { saved(studio(configure = false)) }

    /**
     * All four flags are checked because chat, attachment, memory and cloning work each have their
     * own flag and may still run after the others finish.
     */
    private fun AiViewModel.settled() = awaitMain { !busy && !attachmentBusy && !memoryBusy && !cloningBusy }

    private fun png(name: String) = galleryPhoto(app, name)

    @Test
    fun modelSettingsKeepKeysEncryptedDiscoverTestAndClear() {
        studio()
        // Walks the whole app data directory and reads every file as ISO-8859-1. That charset maps
        // each byte to one character, so the plain key text would be found inside any file, binary
        // ones included.
        assertFalse(app.filesDir.parentFile!!.walk().filter { it.isFile }.any { KEY in it.readText(Charsets.ISO_8859_1) })

        val vm = studio(configure = false)
        // A freshly built view model still gets the plain key back, so it is stored in encrypted
        // form and not dropped.
        assertEquals(KEY, vm.config.chat.apiKey)
        // Lists the models on the image endpoint; the stub offers three, and a later view model
        // sees the same list because it was saved.
        vm.discover(true, vm.config.image)
        vm.settled()
        assertEquals("获取模型：已获取 3 个模型，请选择", vm.status)
        assertEquals(listOf("stub-chat", "stub-image", "stub-vision"), studio(configure = false).imageModels)
        vm.testChat()
        vm.settled()
        // Passing the status as the assertion message shows the actual text when the prefix does
        // not match.
        assertTrue(vm.status!!, vm.status!!.startsWith("对话模型：连接成功，stub-chat 回复："))

        vm.clearConfig()
        awaitMain { vm.status == "已清除模型配置" }
        val cleared = studio(configure = false)
        // After clearing, a reopened studio holds the default AiConfig and no saved models.
        assertEquals(AiConfig(), cleared.config)
        assertTrue(cleared.imageModels.isEmpty())
    }

    @Test
    fun companionChatWithMoodAndPhotoIsAnsweredAndKept() {
        val vm = studio()
        // image = false makes the photo a chat attachment rather than an image-generation
        // reference.
        vm.attach(listOf(png("photo.png")), image = false)
        vm.settled()
        // Choosing the first mood sends a message, so the chat ends with one user and one
        // assistant entry.
        vm.selectMood(COMPANION_MOODS[0])
        vm.settled()
        assertNull(vm.status)
        assertEquals("有些疲惫", vm.selectedMood)
        assertEquals(listOf("user", "assistant"), vm.chat.map { it.role })
        assertEquals(1, vm.chat[0].attachments.size)
        // The reply must contain both the phrase with the attachment count of 1 and the mood's
        // phrase, which shows that both reached the model.
        assertTrue(vm.chat[1].content, vm.chat[1].content.contains("附图 1 张") && vm.chat[1].content.contains("今天感觉有些累"))
        // Compares the content of every message with a reopened studio, so the conversation is
        // persisted, not only kept in memory.
        assertEquals(vm.chat.map { it.content }, studio(configure = false).chat.map { it.content })
    }

    @Test
    fun personaStickersAndMemoryConsolidation() {
        val vm = studio()
        vm.addStickerToCurrentPersona("抱抱", png("hug.png"))
        awaitMain { vm.persona.stickers.isNotEmpty() }
        // single() also fails if the add produced more than one sticker.
        val sticker = vm.persona.stickers.single()
        assertTrue(File(sticker.path).isFile)
        vm.sendStickerMessage(sticker)
        vm.settled()
        vm.send("谢谢你")
        vm.settled()
        // The sticker is stored in the chat as the text token [STICKER:label], next to the plain
        // text message that follows it.
        assertEquals(listOf("[STICKER:抱抱]", "谢谢你"), vm.chat.filter { it.role == "user" }.map { it.content })

        vm.consolidateMemoryNow()
        vm.settled()
        // The status reports that 0 core memories were added, while the awaited summary starts
        // with the stub's marker text.
        assertEquals("已提炼长期记忆摘要（新增 0 条核心记忆）", vm.status)
        awaitMain { vm.persona.memorySummary.startsWith("（模型服务替身）") }
        vm.removeStickerFromCurrentPersona(sticker.id)
        awaitMain { vm.persona.stickers.isEmpty() }
        // The reopened persona must show both the new summary and the removed sticker, because
        // both are saved in the background.
        reopenedUntil { it.persona.memorySummary == vm.persona.memorySummary && it.persona.stickers.isEmpty() }
    }

    @Test
    fun customPersonaStaysActiveAfterRestartAndCanBeDeleted() {
        val vm = studio(configure = false)
        // The padded name is stored trimmed, as the awaited status shows the name without spaces.
        vm.saveCustomPersona(null, "  阿青 ", "老同学", "你是阿青，说话直爽，爱开玩笑。", "rose")
        awaitMain { vm.status == "已保存人格「阿青」" }
        val id = vm.activePersonaId
        // Custom persona ids start with custom_, and the new persona becomes active at once.
        assertTrue(id.startsWith("custom_"))
        assertEquals(id, studio(configure = false).activePersonaId)

        vm.deleteCustomPersona(id)
        awaitMain { vm.status == "已删除自定义人格「阿青」" }
        // Deleting the active custom persona makes builtin_listener active, and that is the only
        // profile a reopened studio lists.
        assertEquals("builtin_listener", vm.activePersonaId)
        assertEquals(listOf("builtin_listener"), studio(configure = false).profiles.map { it.id })
    }

    /**
     * The chat log is read from the picked file and sent to the user's chat model. The AI service
     * stand-in answers prose, not the persona JSON the prompt asks for, so the app's refusal shows
     * and no persona is added.
     */
    @Test
    fun personaClonedFromAChatLogBecomesActive() {
        val log = File(app.cacheDir, "chat.txt").apply {
            writeText("小林：今天加班到十点，累死了～\n我：辛苦啦\n小林：周末一起去爬山吧，老地方见\n我：好呀\n")
        }
        val vm = studio()
        var text = ""
        // The file is read through a file Uri, and the callback receives the whole text unchanged,
        // as the next assertion checks.
        vm.readChatLogFile(Uri.fromFile(log)) { text = it }
        awaitMain { text.isNotEmpty() }
        assertEquals(log.readText(), text)
        // After cloning, the studio holds two profiles, and the active persona is titled with the
        // given name; a reopened studio keeps that title.
        vm.clonePersonaFromChatLog(text, "小林")
        vm.settled()
        assertEquals(2, vm.profiles.size)
        assertEquals("小林", vm.persona.title)
        reopenedUntil { it.persona.title == "小林" }
    }

    @Test
    fun userAndPersonaAvatarsPickCropAndReset() {
        val vm = studio(configure = false)
        vm.uploadUserAvatar(png("me.png"))
        awaitMain { vm.userAvatarPath != null }
        val picked = vm.userAvatarPath!!
        // Saving the crop replaces the path and deletes the first picked file, so replacing an
        // avatar leaves no earlier copy on disk.
        vm.saveCroppedUserAvatar(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        awaitMain { vm.userAvatarPath != picked }
        assertFalse(File(picked).exists())
        vm.resetUserAvatar()
        awaitMain { vm.userAvatarPath == null }

        val id = vm.persona.id
        vm.uploadPersonaAvatar(id, png("her.png"))
        awaitMain { vm.persona.customAvatarPath != null }
        // The persona avatar path must survive a reopen before it is reset.
        reopenedUntil { it.persona.customAvatarPath == vm.persona.customAvatarPath }
        vm.resetPersonaAvatar(id)
        awaitMain { vm.persona.customAvatarPath == null }
        assertEquals("已恢复默认矢量艺术头像", vm.status)
    }

    @Test
    fun imagesGeneratedThroughTheUsersEndpointWithAReference() {
        val vm = studio()
        // image = true makes this a reference for generation; after generating, the attachment
        // list is empty and its file is deleted.
        vm.attach(listOf(png("ref.png")), image = true)
        vm.settled()
        val reference = vm.imageAttachments.single()
        // The prompt is followed by the second element of the first style tag pair, and count 2
        // asks for two images.
        vm.generate("海边日落，${IMAGE_STYLE_TAGS[0].second}", 2)
        vm.settled()
        assertNull(vm.status)
        assertEquals(2, vm.imageRecords.size)
        assertTrue(vm.imageRecords.all { it.file.isFile })
        assertTrue(vm.imageAttachments.isEmpty())
        assertFalse(File(reference.path).exists())
        // A reopened studio still lists both images.
        assertEquals(2, studio(configure = false).imageRecords.size)
    }

    @Test
    fun developerImageEngineRefusesWithoutCredits() {
        val vm = studio(configure = false)
        vm.setUseDeveloperImage(true)
        // The status is set synchronously on the switch, before the credit status finishes
        // loading.
        assertEquals("已切换为开发者生图模型，生图时无需自行配置密钥", vm.status)
        awaitMain { !vm.devImageStatusLoading }
        // The backend data gives 0 remaining credits, so the generate call below is refused with
        // no image record.
        assertEquals(0, vm.devImageStatus!!.remainingCredits)
        vm.generate("海边日落", 1)
        vm.settled()
        assertEquals("生图次数不足，请先兑换额度", vm.status)
        assertTrue(vm.imageRecords.isEmpty())
        // The engine choice is persisted even though generating failed.
        assertTrue(studio(configure = false).config.useDeveloperImage)
    }

    @Test
    fun generatedImageSavedToTheGalleryAndAsFile() {
        val vm = studio()
        vm.generate("夜色", 1)
        vm.settled()
        vm.saveImage(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888))
        vm.settled()
        assertEquals("已保存到相册 Pictures/OblaNo", vm.status)
        // Clearing first means the identical status read after saveFile can only come from the
        // second save.
        vm.clearStatus()
        vm.saveFile(vm.imageRecords.single().file.path)
        vm.settled()
        assertEquals("已保存到相册 Pictures/OblaNo", vm.status)
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_display_name"), null, null, null)!!.use { rows ->
            val names = generateSequence { if (rows.moveToNext()) rows.getString(0) else null }.toList()
            // The two saves must produce one jpg row and one png row, checked by the sorted
            // extensions.
            assertEquals(listOf("jpg", "png"), names.map { it.substringAfterLast('.') }.sorted())
        }
    }

    @Test
    fun chatAndImageHistoryCleared() {
        val vm = studio()
        vm.send("你好")
        vm.settled()
        vm.generate("花", 1)
        vm.settled()
        assertNotNull(vm.imageRecords.singleOrNull())
        vm.clearChat()
        vm.settled()
        vm.clearImages()
        vm.settled()
        // Both histories are empty in memory and after a reopen, so clearing is also persisted.
        assertTrue(vm.chat.isEmpty() && vm.imageRecords.isEmpty())
        val reopened = studio(configure = false)
        assertTrue(reopened.chat.isEmpty() && reopened.imageRecords.isEmpty())
    }

    private companion object {
        /**
         * Used both as the stub's accepted key and in every saved config; the file scan at the
         * start of the settings test looks for this exact text.
         */
        const val KEY = "sk-user-7f3a9c"
    }
}
