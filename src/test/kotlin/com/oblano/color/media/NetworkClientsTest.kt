/*
 * Exercises the app's support, statistics, operations, AI and developer image clients against two
 * local stubs that are started before each test and stopped after it. BackendStub serves a
 * temporary copy of the shared backend data on the port taken from
 * BuildConfig.SUPPORT_BACKEND_URL, so writeVersion can rewrite that copy between calls without
 * touching the checked-in file. AiServiceStub accepts only the key sk-test, and ep points the
 * clients at it with the stub-chat model. Several tests compare exact user-facing error messages,
 * which shows how server errors are turned into text.
 */
package com.oblano.color.media

import com.oblano.color.BuildConfig
import com.oblano.color.analytics.StatsClient
import com.oblano.color.analytics.StatsSettings
import com.oblano.color.analytics.UploadOutcome
import com.oblano.color.data.ModelEndpoint
import com.oblano.color.stubs.AiServiceStub
import com.oblano.color.stubs.BackendStub
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkClientsTest {
    /**
     * start overwrites this file before each test, so edits made by writeVersion never carry into
     * the next test, and deleteOnExit removes it when the JVM ends.
     */
    private val dataFile = File.createTempFile("backend-data", ".json").apply { deleteOnExit() }
    private lateinit var backend: BackendStub
    private lateinit var ai: AiServiceStub
    private lateinit var ep: ModelEndpoint

    @Before
    fun start() {
        // Checks that the configured support URL does not contain a fixed host string before the
        // stub binds to that URL's port.
        assertFalse(BuildConfig.SUPPORT_BACKEND_URL.contains("203.0.113.10"))
        File("stubs/server/backend-data.json").copyTo(dataFile, overwrite = true)
        backend = BackendStub(URL(BuildConfig.SUPPORT_BACKEND_URL).port, dataFile).start()
        ai = AiServiceStub(apiKey = "sk-test").start()
        ep = ModelEndpoint(ai.baseUrl, "sk-test", "stub-chat")
    }

    @After
    fun stop() {
        backend.stop()
        ai.stop()
    }

    /**
     * Edits the appVersion object and writes the whole JSON back, so the next fetchAppVersion call
     * against the stub sees the new codes.
     */
    private fun writeVersion(latestCode: Int, minSupported: Int) {
        val data = JSONObject(dataFile.readText())
        data.getJSONObject("appVersion").put("latestVersionCode", latestCode).put("latestVersionName", "0.$latestCode.0")
            .put("minSupportedVersionCode", minSupported).put("downloadUrl", "https://example.invalid/app.apk")
        dataFile.writeText(data.toString())
    }

    @Test
    fun supportMessageAndThreadWithAdminReply() = runBlocking {
        val sent = SupportClient.send("导出后颜色不对", null, listOf("data:image/jpeg;base64,AAAA"))
        // addAdminReply must find the thread by its token, and the fetched thread then lists the
        // user's message before the admin reply.
        assertTrue(backend.addAdminReply(sent.token, "请发一张原图"))
        val thread = SupportClient.fetch(sent.token)
        assertEquals(listOf("user", "admin"), thread.messages.map { it.role })
        assertEquals("导出后颜色不对", thread.messages[0].text)
        assertEquals(1, thread.messages[0].images.size)
    }

    @Test
    fun statisticsUploadIsStored() {
        val settings = StatsSettings("install-1", true, false, 0L, false)
        val event = JSONObject().put("id", "e1").put("name", "app_open").put("ts", 1L).put("props", JSONObject())
        val result = StatsClient.upload(BuildConfig.STATS_BACKEND_URL, settings, "session-1", listOf(event))
        assertEquals(UploadOutcome.DELIVERED, result.outcome)
        assertEquals(listOf("app_open"), backend.statsEvents.map { it.getString("name") })
        assertEquals("install-1", backend.statsEvents[0].getString("installId"))
    }

    @Test
    fun announcementsAndAppVersion() = runBlocking {
        val items = OperationsClient.fetchAnnouncements()
        assertEquals(listOf("welcome-2026-05"), items.map { it.id })

        // The unmodified data reports no update. A latest code of 13 with a minimum of 1 is an
        // optional update, and raising the minimum to 13 makes the update mandatory.
        assertFalse(OperationsClient.fetchAppVersion()!!.hasUpdate)
        writeVersion(latestCode = 13, minSupported = 1)
        val update = OperationsClient.fetchAppVersion()!!
        assertTrue(update.hasUpdate)
        assertFalse(update.mustUpdate)
        writeVersion(latestCode = 13, minSupported = 13)
        assertTrue(OperationsClient.fetchAppVersion()!!.mustUpdate)
    }

    @Test
    fun aiClientChatModelsAndImages() = runBlocking {
        assertEquals(listOf("stub-chat", "stub-image", "stub-vision"), AiClient.models(ep))
        val reply = AiClient.chat(ep, listOf(ChatTurn("system", "你是助手"), ChatTurn("user", "今天拍了晚霞")))
        assertTrue(reply, reply.contains("今天拍了晚霞"))
        val images = AiClient.generateImages(ep.copy(model = "stub-image"), "海边日落", "1024x1536", 2, emptyList())
        assertEquals(2, images.size)
        // The size 1024x1536 is 1536/1024 = 1.5 times as tall as it is wide, so each returned
        // image's height over width must be 1.5 within 0.05.
        assertEquals(1.5f, images[0].height.toFloat() / images[0].width, 0.05f)
    }

    @Test
    fun developerImageEngineIsUnpaid() = runBlocking {
        // The stub reports zero credits and not available, so generateImages must throw
        // AiException with the insufficient-credits message rather than return images.
        val status = DevImageClient.fetchStatus("install-1")!!
        assertEquals(0, status.remainingCredits)
        assertFalse(status.available)
        try {
            DevImageClient.generateImages("install-1", "猫", "1024x1024", 1, emptyList())
            fail("generation must be refused")
        } catch (e: AiException) {
            assertEquals("生图次数不足，请先兑换额度", e.message)
        }
    }

    @Test
    fun serverErrorsBecomeUserMessages() = runBlocking {
        try {
            SupportClient.fetch("no-such-token")
            fail()
        } catch (e: SupportException) {
            assertEquals("会话不存在或已过期：找不到该会话", e.message)
        }
        try {
            AiClient.models(ep.copy(apiKey = "sk-wrong"))
            fail()
        } catch (e: AiException) {
            assertEquals("API Key 无效或没有权限：Incorrect API key provided", e.message)
        }
    }
}
