package com.oblano.color.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.oblano.color.BuildConfig
import com.oblano.color.stubs.BackendStub
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RedemptionDialogTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val backend = BackendStub(URL(BuildConfig.SUPPORT_BACKEND_URL).port, File("stubs/server/backend-data.json")).start()

    @After
    fun stop() = backend.stop()

    @Test
    fun codeIsRefusedAndAnEmptyCodeCannotBeSent() {
        compose.setContent { OblaNoTheme { RedemptionDialog(onDismiss = {}) } }
        compose.onNodeWithText("确认兑换").assertIsNotEnabled()
        compose.onNodeWithText("例如 202605131701120001").performTextInput("0123456789abcdef01234567")
        compose.onNodeWithText("确认兑换").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("兑换码无效或已被使用")).fetchSemanticsNodes().isNotEmpty() }
    }
}
