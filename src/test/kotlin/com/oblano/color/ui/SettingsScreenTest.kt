/*
 * Renders the settings screen under Robolectric against a backend stub that reports a newer app
 * version, and records what the screen hands back through its callbacks. The test clicks a theme
 * tile and checks the recorded mode. It then opens the about entry and waits for the update
 * banner, then checks the version the last callback received. The backend file is a modified
 * temporary copy, and the server runs on the port of BuildConfig.SUPPORT_BACKEND_URL from
 * construction until @After.
 */
package com.oblano.color.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.oblano.color.BuildConfig
import com.oblano.color.TestHost
import com.oblano.color.media.AppVersionInfo
import com.oblano.color.stubs.BackendStub
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings: the theme tiles report their mode; 检查更新 asks the backend stub and hands a newer version on. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Declared above rules because property initializers run top to bottom, so
     * TestHost.hostingCompose must receive an already built compose rule.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = TestHost.hostingCompose(compose)

    /**
     * Writes to a temporary copy so the shared stubs file is never modified, and deleteOnExit
     * removes the copy when the JVM ends.
     */
    private val data = File.createTempFile("backend-data", ".json").apply {
        deleteOnExit()
        val json = JSONObject(File("stubs/server/backend-data.json").readText())
        // Version code 13 and name 0.13.0 must match the banner text awaited at the end of the
        // test and the code asserted after it.
        json.getJSONObject("appVersion").put("latestVersionCode", 13).put("latestVersionName", "0.13.0")
        writeText(json.toString())
    }
    /**
     * Takes only the port from the configured URL, so the app's own requests reach this stub
     * without any change to the app's settings.
     */
    private val backend = BackendStub(URL(BuildConfig.SUPPORT_BACKEND_URL).port, data).start()

    @After
    fun stop() = backend.stop()

    @Test
    fun themeTilePicksItsModeAndUpdateCheckFindsTheNewerVersion() {
        var picked: ThemeMode? = null
        var offered: AppVersionInfo? = null
        compose.setContent {
            OblaNoTheme(ThemeMode.LIGHT) {
                // Arguments are positional: the second lambda records the picked theme, and the
                // trailing lambda records the version info the screen offers.
                SettingsScreen(ThemeMode.LIGHT, { picked = it }, false, 0, {}, {}, {}, {}, {}) { offered = it }
            }
        }
        compose.onNodeWithText("曜石暗房").performClick()
        assertEquals(ThemeMode.DARK, picked)
        compose.onNodeWithText("关于 OblaNo Studio").performScrollTo().performClick()
        // onAllNodes with fetchSemanticsNodes returns an empty list while the banner is absent,
        // where a single-node lookup would fail. This lets waitUntil poll for up to 10 000 ms.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("发现新版本 v0.13.0")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(13, offered?.latestVersionCode)
    }
}
