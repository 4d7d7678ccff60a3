/*
 * Runs the editor's main jobs through EditorScreen and GalleryScreen on a 411×891 dp screen with
 * native graphics, using EditorViewModel instances from EditorTestKit. Each test acts mostly
 * through the UI and then reads the view model's state. The tests cover picking a gallery photo,
 * moving the exposure slider and undoing, importing and applying a LUT and setting its intensity,
 * and adding and dragging a radial mask. open composes the editor and waits for idle. waitFor
 * polls for up to 20 s and prints the semantics tree to stderr on timeout, so a failure shows what
 * was on screen. tab scrolls the lazy tool row to a label before tapping it.
 */
package com.oblano.color.ui

import android.Manifest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.oblano.color.TestHost
import com.oblano.color.vm.EditorTestKit
import com.oblano.color.vm.EditorViewModel
import com.oblano.color.vm.galleryPhoto
import java.io.File
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString

/** The editor's jobs through GalleryScreen and EditorScreen with the app's EditorViewModel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class EditorScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = TestHost.hostingCompose(compose)

    private fun open(vm: EditorViewModel) {
        compose.setContent { OblaNoTheme { EditorScreen(vm) {} } }
        compose.waitForIdle()
    }

    private fun waitFor(condition: () -> Boolean) = try {
        compose.waitUntil(20_000) { condition() }
    } catch (e: Throwable) {
        System.err.println(compose.onRoot().printToString()); throw e
    }

    /** Tool tabs sit in a lazy row: scrolls it to the tab, then taps it. */
    private fun tab(label: String) {
        // The last node with a scroll-to-index action is taken to be the tool row, so another lazy
        // list composed after it would change which list scrolls.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performClick()
    }

    @Test
    fun photoPickedInTheGalleryOpensInTheEditor() {
        val vm = EditorTestKit.newModel()
        val app = EditorTestKit.app
        // Grants READ_MEDIA_IMAGES before the gallery is composed, then adds one png through
        // galleryPhoto.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        galleryPhoto(app, "beach.png")
        compose.setContent {
            OblaNoTheme {
                var editing by remember { mutableStateOf(false) }
                // Picking a photo imports it into vm and sets editing, so the same composition
                // swaps the gallery for the editor.
                if (editing) EditorScreen(vm) {} else GalleryScreen({}, { vm.importImage(it); editing = true })
            }
        }
        waitFor { compose.onAllNodes(hasText("1 张照片")).fetchSemanticsNodes().isNotEmpty() }
        // The first clickable node that is not the back button is taken to be the photo's
        // thumbnail.
        compose.onAllNodes(hasClickAction() and !hasContentDescription("back")).onFirst().performClick()
        EditorTestKit.settle(detail = { vm.message }) { vm.preview != null && !vm.busy }
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("导出").assertExists()
        assertEquals(48, vm.preview!!.width)
    }

    @Test
    fun toneSliderEditsLiveAndUndoTakesTheStepBack() {
        val vm = EditorTestKit.modelWithPhoto()
        open(vm)
        // The Tone panel's first slider is 曝光 (-3..3 EV).
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst().performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        compose.waitForIdle()
        // SetProgress is given a value in the slider's own range, so 1.5 must land as an exposure
        // of 1.5.
        assertEquals(1.5f, vm.params.exposure, 0.01f)
        assertTrue(vm.canUndo)
        compose.onNodeWithContentDescription("↶").performClick()
        // Undo is awaited with waitFor, so it may take several frames to reset exposure to 0.
        waitFor { vm.params.exposure == 0f }
    }

    @Test
    fun lutImportedAppliesAndItsIntensitySliderSetsAFraction() {
        val vm = EditorTestKit.modelWithPhoto()
        // Writes a size-2 cube with its 2×2×2 = 8 rows.
        val cube = File(EditorTestKit.app.cacheDir, "warm.cube").apply {
            writeText("TITLE \"Warm\"\nLUT_3D_SIZE 2\n" + listOf("0 0 0", "1 0 0", "0 1 0", "1 1 0", "0 0 1", "1 0 1", "0 1 1", "1 1 1").joinToString("\n") + "\n")
        }
        open(vm)
        tab("LUT")
        // The panel rescans the library first; then the document picker hands its uri to importLut.
        EditorTestKit.settle { !vm.lutBusy }
        vm.importLut(Uri.fromFile(cube))
        EditorTestKit.settle(detail = { vm.message }) { vm.lutProfiles.isNotEmpty() && !vm.lutBusy }
        // removeLut clears the current LUT, so params.lut becomes non-null below only through the
        // apply tap.
        vm.removeLut()
        // From here on the test moves the clock itself, in 500 ms steps.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("应用").performClick()
        EditorTestKit.settle { vm.params.lut != null }
        compose.mainClock.advanceTimeBy(500)
        // This slider runs from 0 to 100, so 50 must become an intensity fraction of 0.5.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst().performSemanticsAction(SemanticsActions.SetProgress) { it(50f) }
        compose.waitForIdle()
        assertEquals(0.5f, vm.params.lut!!.intensity, 0.01f)
    }

    @Test
    fun radialMaskAddedAndMovedOnThePhoto() {
        val vm = EditorTestKit.modelWithPhoto()
        open(vm)
        tab("蒙版")
        compose.onNodeWithText("＋ 径向").performClick()
        waitFor { vm.params.masks.size == 1 }
        val before = vm.params.masks[0].shape.start
        // Drags from the preview's centre to the right by a fifth of its width over 300 ms. The
        // mask's start x must then grow by more than 0.05 in the units of shape.start.
        compose.onNodeWithTag("preview").performTouchInput { swipe(center, center.copy(x = center.x + width / 5f), 300) }
        compose.waitForIdle()
        assertTrue(vm.params.masks[0].shape.start.x > before.x + 0.05f)
        // The drag must also count as an undoable edit.
        assertTrue(vm.canUndo)
    }
}
