/*
 * Shows RedemptionDialog on its own against the backend stub. It checks that the confirm button
 * stays disabled while the code field is empty, and that a code the stub refuses brings up the
 * invalid-or-used message.
 */
package com.oblano.color.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.oblano.color.BuildConfig
import com.oblano.color.TestHost
import com.oblano.color.stubs.BackendStub
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RedemptionDialogTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = TestHost.hostingCompose(compose)

    /**
     * The stub is started in a field initialiser, so it runs from the moment the test instance is
     * built and stop ends it after each test.
     */
    private val backend = BackendStub(URL(BuildConfig.SUPPORT_BACKEND_URL).port, File("stubs/server/backend-data.json")).start()

    @After
    fun stop() = backend.stop()

    @Test
    fun codeIsRefusedAndAnEmptyCodeCannotBeSent() {
        compose.setContent { OblaNoTheme { RedemptionDialog(onDismiss = {}) } }
        compose.onNodeWithText("确认兑换").assertIsNotEnabled()
        // The field is found by its placeholder text; typing a code into it should enable the
        // confirm button.
        compose.onNodeWithText("例如 202605131701120001").performTextInput("0123456789abcdef01234567")
        compose.onNodeWithText("确认兑换").performClick()
        // The refusal comes back from the stub, so the test waits up to 10 000 ms for the message.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("兑换码无效或已被使用")).fetchSemanticsNodes().isNotEmpty() }
    }
}
