package com.oblano.color.ui

import androidx.compose.ui.semantics.SemanticsActions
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
    private val compose = createComposeRule()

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
        awaitMain(30_000, { "dialog shown: ${compose.onAllNodes(hasText("导出成片")).fetchSemanticsNodes().isNotEmpty()} ${state()}" }) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodes(hasText("原图 64 × 48")).fetchSemanticsNodes().isNotEmpty()
        }
        // The busy scrim's spinner never settles, so the clock is driven by hand once the export runs.
        compose.mainClock.autoAdvance = false
        compose.onAllNodesWithText("导出").onLast().assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
        assertTrue("export not started: ${state()}", vm.exportStage != null || vm.exportResult != null)
        EditorTestKit.settle(60_000, state) { vm.exportResult != null }
        assertEquals(rows + 1, EditorTestKit.galleryCount())
    }
}
