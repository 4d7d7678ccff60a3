/*
 * Drives EditorViewModel through style work on a photo imported by EditorTestKit: building a style
 * from two reference photos and confirming it, renaming and deleting it, applying one at a
 * strength with fixes on top, and taking styles out to a personal data file and back. Each
 * asynchronous call is followed by settle, which runs the main looper until the model's flags or
 * lists show the work is done. Each assertion therefore reads state only after stylesBusy clears
 * or the expected list appears.
 */
package com.oblano.color.vm

import android.graphics.Color
import android.net.Uri
import com.oblano.color.model.EditParams
import com.oblano.color.model.StyleProfile
import com.oblano.color.vm.EditorTestKit.app
import com.oblano.color.vm.EditorTestKit.modelWithPhoto
import com.oblano.color.vm.EditorTestKit.photo
import com.oblano.color.vm.EditorTestKit.settle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Styles from reference photos, applying a style with fixes, the personal data package. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorStylesTest {
    /**
     * Creating a style takes two steps. prepareStyle stages pendingStyle from the reference
     * photos, and only confirmStyleCreation puts it into styleProfiles. The helper expects
     * styleProfiles to hold exactly that one style at the end.
     */
    private fun EditorViewModel.createStyle(name: String): StyleProfile {
        prepareStyle(name, listOf(photo("r1.jpg", Color.rgb(200, 140, 80)), photo("r2.jpg", Color.rgb(190, 150, 90))))
        settle { !stylesBusy }
        // If no pending style appears, the failure shows the model's message, or empty text when
        // the message is null.
        val pending = checkNotNull(pendingStyle) { message.orEmpty() }
        // sampleCount must equal the number of reference photos passed in, which is two here.
        assertEquals(2, pending.profile.sampleCount)
        confirmStyleCreation()
        settle { !stylesBusy && styleProfiles.isNotEmpty() }
        return styleProfiles.single()
    }

    @Test
    fun styleIsPreparedConfirmedRenamedAndDeleted() {
        val vm = modelWithPhoto()
        val style = vm.createStyle(" 暖调 ")
        // The name is stored trimmed, so " 暖调 " comes back as "暖调", and confirming leaves
        // pendingStyle null.
        assertEquals("暖调", style.name)
        assertNull(vm.pendingStyle)

        vm.renameStyle(style.id, "夕阳")
        settle { !vm.stylesBusy && vm.styleProfiles.single().name == "夕阳" }
        vm.deleteStyle(style.id)
        settle { vm.styleProfiles.isEmpty() }
    }

    @Test
    fun styleAppliesWithStrengthAndFixes() {
        val vm = modelWithPhoto()
        val style = StyleProfile(id = "s1", name = "青橙", createdAt = 1L, sampleCount = 3, swatch = 0,
            description = "", params = EditParams(temperature = 0.4f, saturation = 0.2f))
        // Strength scales the style's values: at strength 0.5 the style's temperature of 0.4 lands
        // as 0.2, and at strength 1 it lands as the full 0.4.
        vm.applyStyle(style, 0.5f)
        assertEquals(0.2f, vm.params.temperature, 1e-4f)
        vm.updateStyleStrength(1f)
        assertEquals(0.4f, vm.params.temperature, 1e-4f)
        // At full strength, the warmth fix brings temperature from 0.4 down to 0.3.
        vm.toggleStyleFix("warmth")
        assertEquals(0.3f, vm.params.temperature, 1e-4f)
        vm.resetStyleFixes()
        assertTrue(vm.appliedStyleFixes.isNeutral)
        vm.clearStyle()
        assertNull(vm.appliedStyle)
    }

    @Test
    fun personalDataPackageExportsAndImportsStyles() {
        val vm = modelWithPhoto()
        val style = vm.createStyle("个人")
        val file = Uri.fromFile(File(app.cacheDir, "personal.json"))
        // The export goes to a file in the cache dir. The style is then deleted so that the later
        // single() can only pass if the import brought it back.
        vm.exportPortable(file)
        settle { !vm.stylesBusy }
        vm.deleteStyle(style.id)
        settle { vm.styleProfiles.isEmpty() }

        // importPortable stages the file's content in pendingPortable, which must hold the one
        // exported style before the import is confirmed.
        vm.importPortable(file)
        settle { !vm.stylesBusy }
        assertEquals(1, vm.pendingPortable!!.styles.size)
        // replacePreference is false. Only the styles are checked afterwards, and they must come
        // back under their original name.
        vm.confirmPortableImport(replacePreference = false)
        settle { !vm.stylesBusy && vm.pendingPortable == null }
        assertEquals("个人", vm.styleProfiles.single().name)
    }
}
