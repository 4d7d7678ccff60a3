/*
 * Tests presets in the editor: built-in presets applied with a strength, and personal presets
 * saved, favourited, renamed and deleted. Presets also go to a JSON file and come back from it,
 * and recipe codes are exported and read back from surrounding text. AI colour grading depends on
 * the chat endpoint saved in AiSettingsStore. Each test opens a photo through EditorTestKit and
 * settles asynchronous work on its busy flag or resulting state.
 */
package com.oblano.color.vm

import android.net.Uri
import com.oblano.color.data.AiConfig
import com.oblano.color.data.AiSettingsStore
import com.oblano.color.data.ModelEndpoint
import com.oblano.color.model.Presets
import com.oblano.color.stubs.AiServiceStub
import com.oblano.color.vm.EditorTestKit.app
import com.oblano.color.vm.EditorTestKit.modelWithPhoto
import com.oblano.color.vm.EditorTestKit.settle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Presets: apply with strength, personal presets, preset files, recipe codes, AI colour grading. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorPresetsTest {
    @Test
    fun presetAppliesWithStrengthAndClears() {
        val vm = modelWithPhoto()
        val mono = Presets.BUILT_IN.first { it.id == "builtin_mono" }
        vm.applyPreset(mono)
        // The mono preset sets saturation to -1, and strength 0.5 halves it to -0.5, compared with
        // a 1e-4 tolerance for float rounding.
        assertEquals(-1f, vm.params.saturation)
        vm.updatePresetStrength(0.5f)
        assertEquals(-0.5f, vm.params.saturation, 1e-4f)
        vm.clearPreset()
        assertNull(vm.appliedPreset)
        vm.undo()
        // Undo after clearing brings back the same preset object.
        assertEquals(mono, vm.appliedPreset)
    }

    @Test
    fun switchingPresetsKeepsThePhotosOwnWhiteBalance() {
        val vm = modelWithPhoto()
        vm.applyPreset(Presets.BUILT_IN.first { it.id == "builtin_warm_film" })
        vm.applyPreset(Presets.BUILT_IN.first { it.id == "builtin_cool_mist" })
        vm.clearPreset()
        // After two presets and a clear, temperature is back at 0, so the second preset did not
        // add its value on top of the first one.
        assertEquals(0f, vm.params.temperature)
    }

    @Test
    fun personalPresetSaveFavouriteRenameDelete() {
        val vm = modelWithPhoto()
        vm.updateParams(vm.params.copy(exposure = 0.7f, contrast = 0.3f), commitNow = true)
        // The name is stored trimmed. includeExposure = false saves exposure as 0 instead of 0.7,
        // while contrast 0.3 is kept.
        vm.savePersonalPreset("  我的  ", includeExposure = false, includeWhiteBalance = true)
        settle { vm.presetLibrary.presets.isNotEmpty() }
        val saved = vm.presetLibrary.presets.single()
        assertEquals("我的", saved.name)
        assertEquals(0f, saved.params.exposure)
        assertEquals(0.3f, saved.params.contrast)

        vm.togglePresetFavorite(saved.id)
        settle { saved.id in vm.presetLibrary.favorites }
        vm.renamePersonalPreset(saved.id, "暖阳")
        settle { vm.presetLibrary.presets.single().name == "暖阳" }
        vm.deletePersonalPreset(saved.id)
        settle { vm.presetLibrary.presets.isEmpty() }
        // Deleting a preset also removes its id from the favourites.
        assertTrue(vm.presetLibrary.favorites.isEmpty())
    }

    @Test
    fun presetsExportToAFileAndImportBack() {
        val vm = modelWithPhoto()
        vm.savePersonalPreset("导出", includeExposure = true, includeWhiteBalance = true)
        settle { vm.presetLibrary.presets.isNotEmpty() }
        val file = Uri.fromFile(File(app.cacheDir, "presets.json"))
        // The second argument is null here; the preset's name surviving the round trip is checked
        // after the reimport.
        vm.exportPresets(file, null)
        settle { !vm.presetsBusy && vm.message?.startsWith("已导出") == true }
        vm.deletePersonalPreset(vm.presetLibrary.presets.single().id)
        // Deleted before importing, so the preset found afterwards can only come from the file.
        settle { vm.presetLibrary.presets.isEmpty() }

        vm.importPresets(file)
        settle { !vm.presetsBusy && vm.presetLibrary.presets.isNotEmpty() }
        assertEquals("导出", vm.presetLibrary.presets.single().name)
    }

    @Test
    fun recipeCodeRoundTripsAndABadCodeIsRefused() {
        val vm = modelWithPhoto()
        vm.updateParams(vm.params.copy(temperature = 0.25f, grain = 0.4f), commitNow = true)
        val code = vm.exportRecipeCode("胶片")
        vm.resetAll()
        // The code is found inside surrounding text, returns true, restores temperature 0.25 and
        // names the recipe title in the message.
        assertTrue(vm.applyRecipeCode("看看这个 $code"))
        assertEquals(0.25f, vm.params.temperature)
        assertEquals("已导入配方口令「胶片」", vm.message)

        // A malformed code returns false and leaves params as they are, so grain keeps the 0.4
        // from the applied code.
        assertFalse(vm.applyRecipeCode("LA1:x"))
        assertEquals(0.4f, vm.params.grain)
    }

    @Test
    fun aiColourGradingAppliesTheModelsRecipeAsAPreset() {
        val vm = modelWithPhoto()
        vm.applyAiColorGrading("日系清新")
        // With no chat endpoint configured, the call stops at once and only sets the message
        // asking for one.
        assertTrue(vm.message!!.startsWith("请先在「AI 创作 → 模型服务」中配置对话模型"))

        val ai = AiServiceStub(apiKey = "sk-test").start()
        try {
            // Saved straight to the store, so the existing view model picks up the config on its
            // next grading call.
            AiSettingsStore.save(app, AiConfig(chat = ModelEndpoint(ai.baseUrl, "sk-test", "stub-vision")))
            vm.applyAiColorGrading("日系清新")
            settle { !vm.aiGradingBusy }
            assertTrue(vm.message!!, vm.appliedPreset!!.id.startsWith("ai_"))
            // The AI result is applied as a preset with an ai_ id prefix, and its exposure is
            // copied into the current params.
            assertEquals(vm.appliedPreset!!.params.exposure, vm.params.exposure)
            assertTrue(vm.aiGradingSummary!!.startsWith("日系清新"))

            AiSettingsStore.save(app, AiConfig(chat = ModelEndpoint(ai.baseUrl, "sk-wrong", "stub-vision")))
            // A key the stub rejects makes grading fail with the failure message.
            vm.applyAiColorGrading("再来")
            settle { !vm.aiGradingBusy }
            assertTrue(vm.message!!, vm.message!!.startsWith("AI 调色失败"))
        } finally {
            // Stops the AI stub even when an assertion above fails, so its port is released.
            ai.stop()
        }
    }
}
