package com.oblano.color.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.oblano.color.vm.EditorTestKit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Export from the editor's dialog. Kept apart from EditorScreenTest: under its screen-size
 * qualifiers (NATIVE graphics) a dialog holding a text field never lets the Compose test rule go
 * idle on this host.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorExportTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun exportFromTheDialogWritesAGalleryRow() {
        val vm = EditorTestKit.modelWithPhoto()
        val rows = EditorTestKit.galleryCount()
        compose.setContent { OblaNoTheme { EditorScreen(vm) {} } }
        compose.onNodeWithText("导出").performClick()
        EditorTestKit.settle {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodes(hasText("原图 64 × 48")).fetchSemanticsNodes().isNotEmpty()
        }
        // The busy scrim's spinner never settles, so the clock is driven by hand once the export runs.
        compose.mainClock.autoAdvance = false
        compose.onAllNodesWithText("导出").onLast().performClick()
        EditorTestKit.settle(60_000, { vm.message }) { vm.exportResult != null }
        assertEquals(rows + 1, EditorTestKit.galleryCount())
    }
}
