/*
 * Drives AiScreen with a real AiViewModel against a backend stub and an AI service stub that
 * accepts only KEY, on a tall 420×1200 dp screen. studio composes the screen on the given tab
 * index and waits until the model has finished loading, and awaitText polls until some node
 * contains the given text. One test types endpoint settings into the form, saves them and runs the
 * connection test. The other saves a config through the view model and sends a chat message from
 * the screen.
 */
package com.oblano.color.ui

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.oblano.color.BuildConfig
import com.oblano.color.TestHost
import com.oblano.color.data.AiConfig
import com.oblano.color.data.ModelEndpoint
import com.oblano.color.stubs.AiServiceStub
import com.oblano.color.stubs.BackendStub
import com.oblano.color.vm.AiViewModel
import com.oblano.color.vm.awaitMain
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1200dp")
class AiScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = TestHost.hostingCompose(compose)

    private lateinit var backend: BackendStub
    private lateinit var ai: AiServiceStub

    @Before
    fun start() {
        TestHost.install()
        backend = BackendStub(URL(BuildConfig.SUPPORT_BACKEND_URL).port, File("stubs/server/backend-data.json")).start()
        ai = AiServiceStub(apiKey = KEY).start()
    }

    @After
    fun stop() {
        backend.stop()
        ai.stop()
    }

    private fun studio(tab: Int): AiViewModel {
        val vm = AiViewModel(app)
        compose.setContent { OblaNoTheme { AiScreen(vm, {}, tab, {}, {}) } }
        // Waits up to 30 000 ms for loading to clear, so each test starts on a settled screen.
        awaitMain(30_000) { !vm.loading }
        return vm
    }

    private fun awaitText(text: String) =
        awaitMain(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun modelSettingsAreSavedAndTheConnectionTested() {
        val vm = studio(3)
        // Each label is matched by hasText and the first match is taken. The field is scrolled
        // into view before typing, since the form is longer than the screen.
        listOf("服务地址 Base URL" to ai.baseUrl, "API Key" to KEY, "模型名" to "stub-chat").forEach { (label, value) ->
            compose.onAllNodes(hasText(label))[0].performScrollTo().performTextInput(value)
        }
        compose.onNodeWithText("保存配置").performScrollTo().performClick()
        awaitText("配置已保存，密钥仅以密文保存在本机")
        // The saved chat endpoint must equal exactly the three values typed into the form.
        assertEquals(ModelEndpoint(ai.baseUrl, KEY, "stub-chat"), vm.config.chat)

        compose.onAllNodes(hasText("测试连接"))[0].performScrollTo().performClick()
        awaitText("对话模型：连接成功，stub-chat 回复")
        // busy must be back to false once the connection result is shown.
        assertEquals(false, vm.busy)
    }

    @Test
    fun aChatMessageIsSentAndAnswered() {
        val vm = studio(1)
        // The config is set through the view model rather than the form, so this test covers only
        // the chat path.
        vm.saveConfig(AiConfig(ModelEndpoint(ai.baseUrl, KEY, "stub-chat")))
        awaitText("配置已保存")
        compose.onNodeWithText("想和温柔树洞聊些什么？").performTextInput("今天拍了晚霞")
        compose.onNodeWithText("发送").performClick()
        awaitText("你说：「今天拍了晚霞」")
        compose.onNodeWithText("今天拍了晚霞").assertExists()
    }

    private companion object {
        const val KEY = "sk-user-ui-1"
    }
}
