package com.oblano.color.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.oblano.color.TestHost
import com.oblano.color.vm.EditorTestKit
import com.oblano.color.vm.awaitMain
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Export from the editor's dialog. Kept apart from EditorScreenTest: under its screen-size
 * qualifiers (NATIVE graphics) a dialog holding a text field never lets the Compose test rule go
 * idle on this host.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorExportTest {
    // Effects run on a StandardTestDispatcher, as on the device's main thread: with the default
    // unconfined one, the size read resumed on the IO thread and its state writes raced the
    // dialog's recomposition, which now and then never showed the size.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createComposeRule(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = TestHost.hostingCompose(compose)

    @Test
    fun exportFromTheDialogWritesAGalleryRow() {
        val vm = EditorTestKit.modelWithPhoto()
        val rows = EditorTestKit.galleryCount()
        compose.setContent { OblaNoTheme { EditorScreen(vm) {} } }
        val state = { "stage=${vm.exportStage} busy=${vm.busy} message=${vm.message}" }
        // Both buttons are pressed through their click actions, which don't depend on where the
        // buttons are while the dialog lays itself out again.
        compose.onNodeWithText("导出").performSemanticsAction(SemanticsActions.OnClick)
        // The main looper's clock moves on too, so the size read's continuation and its frame run.
        val shows = { text: String -> compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        awaitMain(30_000, { "dialog shown: ${shows("导出成片")} reading: ${shows("正在读取原图尺寸")} read failed: ${shows("原图尺寸读取失败")} ${state()}" }) {
            compose.mainClock.advanceTimeByFrame()
            shows("原图 64 × 48")
        }
        // The busy scrim's spinner never settles, so the clock is driven by hand once the export runs.
        compose.mainClock.autoAdvance = false
        compose.onAllNodesWithText("导出").onLast().assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
        assertTrue("export not started: ${state()}", vm.exportStage != null || vm.exportResult != null)
        EditorTestKit.settle(60_000, state) { vm.exportResult != null }
        assertEquals(rows + 1, EditorTestKit.galleryCount())
    }
}
