/*
 * Starts MainActivity under Robolectric against a backend stub whose data shellRules builds for
 * each test class, and checks the home screen, announcements, theme switching and the update
 * dialog. shellRules installs the host and copies the shared data with appVersion's latest code
 * set to versionCode and one extra announcement appended. It then starts the stub on the support
 * URL's port. RuleChain puts all of this outside the compose rule, so the stub is running before
 * the activity launches. AppShellTest passes 12; AppUpdateTest passes 13 and expects the update
 * dialog at start.
 */
package com.oblano.color.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.oblano.color.BuildConfig
import com.oblano.color.MainActivity
import com.oblano.color.TestHost
import com.oblano.color.data.OperationsStore
import com.oblano.color.stubs.BackendStub
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Installs the host and starts the backend stub (its latest version set to versionCode) before MainActivity starts. */
private fun shellRules(compose: AndroidComposeTestRule<*, *>, versionCode: Int): RuleChain {
    // Each call gets its own temporary file, so the edited data never touches the checked-in file.
    val data = File.createTempFile("backend-data", ".json").apply { deleteOnExit() }
    return RuleChain.outerRule(object : ExternalResource() {
        // The stub is set in before and stopped in after, and this object holds it between the
        // two.
        lateinit var backend: BackendStub
        override fun before() {
            TestHost.install()
            val json = JSONObject(File("stubs/server/backend-data.json").readText())
            json.getJSONObject("appVersion").put("latestVersionCode", versionCode).put("latestVersionName", "0.$versionCode.0")
            json.getJSONArray("announcements").put(JSONObject().put("id", "tips-2026-06").put("title", "新增胶片风格"))
            data.writeText(json.toString())
            backend = BackendStub(URL(BuildConfig.SUPPORT_BACKEND_URL).port, data).start()
        }
        override fun after() = backend.stop()
    }).around(compose)
}

/**
 * Polls up to 10 000 ms for a node whose text equals the given string; hasText here does not match
 * substrings.
 */
private fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** The app shell through MainActivity against the backend stub: home, theme, announcements. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = shellRules(compose, 12)

    @Test
    fun startShowsHomeWithTheAnnouncementItsDialogAndDismissal() {
        compose.onNodeWithText("开始修图").assertExists()
        compose.onNodeWithText("我的风格").assertExists()
        // The announcement arrives from the stub after start, so the test waits for it rather than
        // asserting at once.
        compose.waitForText("欢迎使用 OblaNo")
        compose.onNodeWithText("欢迎使用 OblaNo").performClick()
        compose.onNodeWithText("全局公告").assertExists()
        compose.onNodeWithText("已阅知").performClick()
        compose.onNodeWithText("忽略").performClick()
        compose.waitForIdle()
        // A dismissal is stored as a key that begins with the announcement id and an underscore,
        // so only that prefix is checked.
        assertTrue(OperationsStore.dismissedAnnouncements(RuntimeEnvironment.getApplication()).any { it.startsWith("welcome-2026-05_") })
        assertTrue(compose.onAllNodes(hasText("欢迎使用 OblaNo")).fetchSemanticsNodes().isEmpty())
        // The next announcement's dialog leaves the dismissed one out.
        compose.onNodeWithText("新增胶片风格").performClick()
        compose.onNodeWithText("全局公告").assertExists()
        assertTrue(compose.onAllNodes(hasText("欢迎使用 OblaNo")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun themeButtonCyclesSettingsPicksAndTheChoiceSurvivesARestart() {
        // Tapping the button described as mist must store DARK. After recreate the button is
        // described as moon, which shows the choice was loaded back.
        compose.onNodeWithContentDescription("mist").performClick()
        compose.waitForIdle()
        assertEquals(ThemeMode.DARK, ThemePreference.load(RuntimeEnvironment.getApplication()))
        compose.activityRule.scenario.recreate()
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("moon")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("设置").performClick()
        // Choosing the follow-system option on the settings screen must store SYSTEM.
        compose.onNodeWithText("跟随系统").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(ThemeMode.SYSTEM, ThemePreference.load(RuntimeEnvironment.getApplication()))
    }
}

/** A newer version on the backend: the update dialog opens at start and skipping stores that version. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = shellRules(compose, 13)

    @Test
    fun updateDialogShowsAndSkippingRemembersTheVersion() {
        // The dialog is awaited because it appears only after the version fetch completes
        // following launch.
        compose.waitForText("发现新版本")
        compose.onNodeWithText("最新版本：0.13.0").assertExists()
        compose.onNodeWithText("跳过此版本").performClick()
        compose.waitForIdle()
        // The skipped version is stored as a key that starts with the code 13 and the name 0.13.0,
        // joined by underscores.
        assertTrue(OperationsStore.skippedVersionKey(RuntimeEnvironment.getApplication()).startsWith("13_0.13.0_"))
        assertTrue(compose.onAllNodes(hasText("发现新版本")).fetchSemanticsNodes().isEmpty())
    }
}
