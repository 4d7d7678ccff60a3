/*
 * Exercises SupportViewModel against a BackendStub on the support backend's port. TestHost is
 * installed so that galleryPhoto can insert screenshots through the MediaStore provider it
 * registers. One test attaches four gallery photos and sends feedback. The other adds an admin
 * reply on the stub under the stored token, then checks unread counting, reloading by token in a
 * new view model, and forgetting the thread. sent() waits until sending is finished and the thread
 * is loaded.
 */
package com.oblano.color.vm

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.oblano.color.BuildConfig
import com.oblano.color.TestHost
import com.oblano.color.data.SupportStore
import com.oblano.color.media.SupportClient
import com.oblano.color.stubs.BackendStub
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val dataFile = File.createTempFile("backend-data", ".json").apply { deleteOnExit() }
    private lateinit var backend: BackendStub

    @Before
    fun start() {
        TestHost.install()
        File("stubs/server/backend-data.json").copyTo(dataFile, overwrite = true)
        backend = BackendStub(URL(BuildConfig.SUPPORT_BACKEND_URL).port, dataFile).start()
    }

    @After
    fun stop() = backend.stop()

    private fun sent(vm: SupportViewModel, text: String) {
        vm.send(text)
        awaitMain { !vm.busy && vm.loaded }
    }

    @Test
    fun feedbackGoesOutWithScreenshotsAtMostThree() {
        val vm = SupportViewModel(app)
        // Four photos go in but only three are kept, and each becomes a JPEG data URI even though
        // the sources are PNG files.
        vm.attachImages((1..4).map { galleryPhoto(app, "shot$it.png") })
        awaitMain { !vm.imageBusy }
        assertEquals(3, vm.pendingImages.size)
        assertTrue(vm.pendingImages.all { it.startsWith("data:image/jpeg;base64,") })

        sent(vm, "导出后颜色发灰")
        assertEquals("已提交至开发者工单通道，回复或发放兑换码后会在此显示", vm.status)
        assertEquals(listOf("导出后颜色发灰"), vm.messages.map { it.text })
        assertEquals(3, vm.messages.single().images.size)
        assertTrue(vm.pendingImages.isEmpty())
    }

    @Test
    fun adminReplyCountsUnreadUntilRefreshAndClearLocalForgetsTheThread() {
        sent(SupportViewModel(app), "第一条")
        val token = SupportStore.token(app)!!
        // The reply is added directly on the stub under the thread's stored token, as an admin
        // answer would arrive.
        assertTrue(backend.addAdminReply(token, "已收到，兑换码 0123456789abcdef01234567"))
        val fetched = runBlocking { SupportClient.fetch(token) }
        // Before the thread is reopened, the single admin reply counts as unread.
        assertEquals(1, SupportStore.countUnreadAdminMessages(app, fetched.messages))

        // A new view model (the support screen opened again) loads the thread by its stored token.
        val vm = SupportViewModel(app)
        awaitMain { vm.loaded && !vm.busy }
        assertEquals(listOf("user", "admin"), vm.messages.map { it.role })
        // Counting the same fetched list gives zero once a new view model has loaded the thread,
        // so loading it marks the admin reply as read.
        assertEquals(0, SupportStore.countUnreadAdminMessages(app, fetched.messages))

        sent(vm, "第二条")
        // There are three messages: the first user message, the admin reply and the second user
        // message.
        assertEquals(3, vm.messages.size)

        vm.clearLocal()
        assertNull(SupportStore.token(app))
        assertTrue(vm.messages.isEmpty())
    }
}
