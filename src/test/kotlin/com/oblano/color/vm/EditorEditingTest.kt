/*
 * Checks editing behaviour on a view model with a photo from EditorTestKit. Parameter changes form
 * undo steps only once a gesture is committed, and resetAll leaves masks in place. Masks can be
 * duplicated, deleted and added by smart segmentation. Faces are detected or added by hand, and a
 * retouch preference saved from one photo is loaded by a later view model. Auto correction runs in
 * the background and sets its strength, which can then be changed. Asynchronous work is awaited
 * with settle on its busy flag.
 */
package com.oblano.color.vm

import com.oblano.color.engine.SmartSegmenter
import com.oblano.color.model.BeautySettings
import com.oblano.color.model.MaskKind
import com.oblano.color.vm.EditorTestKit.modelWithPhoto
import com.oblano.color.vm.EditorTestKit.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Edits with undo/redo, masks, faces and the retouch preference, auto correction. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorEditingTest {
    @Test
    fun aGestureIsOneUndoStepAndResetAllKeepsMasks() {
        val vm = modelWithPhoto()
        vm.updateParams(vm.params.copy(exposure = 0.2f))
        vm.updateParams(vm.params.copy(exposure = 0.4f))
        // Updates without commitNow are not undo steps yet, so nothing can be undone before
        // commitGesture.
        assertFalse(vm.canUndo)
        vm.commitGesture()
        // The two updates form one step, so undo goes back to 0, not to the intermediate 0.2.
        vm.undo()
        assertEquals(0f, vm.params.exposure)
        vm.redo()
        assertEquals(0.4f, vm.params.exposure)

        vm.addMask(MaskKind.Radial)
        vm.resetAll()
        assertEquals(0f, vm.params.exposure)
        // resetAll brings exposure back to 0 but keeps the mask added before it.
        assertEquals(1, vm.params.masks.size)
    }

    @Test
    fun masksAddDuplicateDeleteAndSmartMask() {
        val vm = modelWithPhoto()
        vm.addMask(MaskKind.Linear)
        vm.duplicateSelectedMask()
        assertEquals(2, vm.params.masks.size)
        // The copy is appended and becomes the selection at index 1; deleting removes that
        // selection.
        assertEquals(1, vm.selectedMaskIndex)
        vm.deleteSelectedMask()
        assertEquals(1, vm.params.masks.size)

        vm.addSmartMask(SmartSegmenter.Target.SKY)
        settle { !vm.smartMaskBusy }
        assertEquals(2, vm.params.masks.size)
        // The smart mask is appended after the remaining mask and selected at index 1.
        assertEquals(1, vm.selectedMaskIndex)
    }

    @Test
    fun facesAndTheSavedRetouchPreference() {
        val vm = modelWithPhoto()
        vm.detectFaces()
        settle { !vm.faceDetectBusy }
        // Only checks that detection did not fail; it does not require any face to be found in the
        // test photo.
        assertFalse(vm.message.orEmpty(), vm.message.orEmpty().startsWith("人脸识别失败"))

        vm.addManualFace()
        val look = BeautySettings(smooth = 0.6f, eyes = 0.3f)
        // commitNow makes the face settings a committed edit before the preference is saved from
        // them.
        vm.updateSelectedFace(commitNow = true) { it.copy(settings = look) }
        vm.saveRetouchPreference()
        settle { !vm.retouchPreferenceBusy }
        assertEquals(look, vm.retouchPreference)

        val next = modelWithPhoto("b.jpg")
        // The second view model loads the saved preference in the background, so the test waits
        // for it before applying it.
        settle { next.retouchPreference != null }
        next.addManualFace()
        next.applyRetouchPreference()
        // Applying the preference copies the saved look onto the newly added face.
        assertEquals(look, next.selectedFace!!.settings)
        next.deleteSelectedFace()
        assertTrue(next.params.retouch.faces.isEmpty())
    }

    @Test
    fun autoCorrectionAppliesAndTakesAStrength() {
        val vm = modelWithPhoto()
        vm.applyAutoCorrection()
        settle { !vm.correctionBusy }
        // The message is passed as the failure text so a failed analysis shows its reason.
        assertTrue(vm.message, vm.assisted!!.correctionAnalyzed)
        assertEquals(1f, vm.correctionStrength)
        // Auto correction starts at full strength 1; the update sets 0.25 directly.
        vm.updateCorrectionStrength(0.25f)
        assertEquals(0.25f, vm.correctionStrength)
    }
}
