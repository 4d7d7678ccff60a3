/*
 * Drives the support screen and its SupportViewModel through a full feedback round trip against
 * BackendStub. Each test first runs TestHost.install and then starts the stub from the shared data
 * file. The test sends a feedback message and waits for the submission notice and for busy to
 * clear. It then injects an admin reply through the stub, refreshes, and checks that the
 * redemption code in the reply becomes a button that opens the redeem dialog.
 */
package com.oblano.color.ui

import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.oblano.color.BuildConfig
import com.oblano.color.TestHost
import com.oblano.color.data.SupportStore
import com.oblano.color.stubs.BackendStub
import com.oblano.color.vm.SupportViewModel
import com.oblano.color.vm.awaitMain
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = TestHost.hostingCompose(compose)

    private lateinit var backend: BackendStub

    @Before
    fun start() {
        // Called before the backend starts so that test hosting is in place before any request is
        // made.
        TestHost.install()
        backend = BackendStub(URL(BuildConfig.SUPPORT_BACKEND_URL).port, File("stubs/server/backend-data.json")).start()
    }

    @After
    fun stop() = backend.stop()

    /**
     * Matches by substring, because the confirmation may be part of a longer status line; waits up
     * to 30 000 ms.
     */
    private fun awaitText(text: String) =
        awaitMain(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun feedbackIsSentAndTheAdminReplyWithACodeOpensRedemption() {
        // Creates the view model directly so the test can read busy and messages, which the screen
        // does not expose.
        val vm = SupportViewModel(app)
        compose.setContent { OblaNoTheme { SupportScreen(vm) {} } }
        compose.onNodeWithText("描述问题或建议（可附 3 张截图）").performTextInput("导出后颜色发灰")
        compose.onNodeWithText("发送").performClick()
        awaitText("已提交至开发者工单通道")
        // Waits for busy to clear so the sent message is stored before the next step.
        awaitMain(30_000) { !vm.busy }
        compose.onNodeWithText("导出后颜色发灰").assertExists()

        // SupportStore.token only exists after the feedback was sent, which is why this step comes
        // after the wait; addAdminReply returns whether the stub accepted the reply for that
        // token.
        assertTrue(backend.addAdminReply(SupportStore.token(app)!!, "已收到，补偿兑换码0123456789abcdef01234567请查收"))
        compose.onNodeWithContentDescription("refresh").performClick()
        // Two messages: the user's feedback plus the admin reply fetched by the refresh.
        awaitMain(30_000) { vm.messages.size == 2 }
        // The reply carries the 24-character code in lowercase, while the button shows it
        // uppercased, so the search uses the uppercase text; scrolling goes through the one
        // scrollable node.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("使用兑换码 0123456789ABCDEF01234567"))
        compose.onNodeWithText("已收到，补偿兑换码0123456789abcdef01234567请查收").assertExists()
        compose.onNodeWithText("使用兑换码 0123456789ABCDEF01234567").performClick()
        // Opening the code's button must leave the confirm action enabled, with the code already
        // filled in.
        compose.onNodeWithText("确认兑换").assertIsEnabled()
    }
}
