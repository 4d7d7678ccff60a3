package com.oblano.color.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.oblano.color.BuildConfig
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
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings: the theme tiles report their mode; 检查更新 asks the backend stub and hands a newer version on. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val data = File.createTempFile("backend-data", ".json").apply {
        deleteOnExit()
        val json = JSONObject(File("stubs/server/backend-data.json").readText())
        json.getJSONObject("appVersion").put("latestVersionCode", 13).put("latestVersionName", "0.13.0")
        writeText(json.toString())
    }
    private val backend = BackendStub(URL(BuildConfig.SUPPORT_BACKEND_URL).port, data).start()

    @After
    fun stop() = backend.stop()

    @Test
    fun themeTilePicksItsModeAndUpdateCheckFindsTheNewerVersion() {
        var picked: ThemeMode? = null
        var offered: AppVersionInfo? = null
        compose.setContent {
            OblaNoTheme(ThemeMode.LIGHT) {
                SettingsScreen(ThemeMode.LIGHT, { picked = it }, false, 0, {}, {}, {}, {}, {}) { offered = it }
            }
        }
        compose.onNodeWithText("曜石暗房").performClick()
        assertEquals(ThemeMode.DARK, picked)
        compose.onNodeWithText("关于 OblaNo Studio").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("发现新版本 v0.13.0")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(13, offered?.latestVersionCode)
    }
}
