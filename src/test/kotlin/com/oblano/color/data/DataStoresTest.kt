/*
 * Exercises the on-disk stores in the Robolectric app's filesDir: drafts, the preset library and
 * its backup format, recipe codes, styles, the portable data package with its rollback journal,
 * avatar cropping and AI settings. Most tests write through one store or straight to a file, then
 * read back through a new store instance. The assertions therefore hold for what was persisted,
 * not for in-memory state. Failure cases sit next to the success paths: damaged files, nesting
 * that is too deep, truncated codes, unsafe ids and an interrupted import.
 */
package com.oblano.color.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.oblano.color.model.BeautySettings
import com.oblano.color.model.EditParams
import com.oblano.color.model.Preset
import com.oblano.color.model.StyleProfile
import com.oblano.color.stubs.AndroidKeyStoreStandIn
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class DataStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The id is "s_" plus the name, so style("Warm", …) gets id s_Warm. The ../x case below relies
     * on this.
     */
    private fun style(name: String, exposure: Float) =
        StyleProfile(id = "s_$name", name = name, createdAt = 1L, sampleCount = 3, swatch = 0, description = "", params = EditParams(exposure = exposure))

    @Test
    fun draftsMigrateLegacyThenSaveListLoadDelete() {
        // Writes the legacy single-draft file. The first save must move it into the draft list and
        // delete it.
        File(context.filesDir, "current_draft.json").writeText(
            JSONObject().put("imagePath", "/old.jpg").put("updatedAt", 5L).put("params", EditParams(exposure = 0.3f).toJson()).toString()
        )
        val store = DraftStore(context)
        assertTrue(store.save("/new.jpg", EditParams(contrast = 0.2f)))
        assertFalse(File(context.filesDir, "current_draft.json").exists())
        // The fresh save must be listed ahead of the migrated draft, whose updatedAt is 5.
        assertEquals(listOf("/new.jpg", "/old.jpg"), store.list().map { it.imagePath })
        assertEquals(0.3f, store.load("/old.jpg")!!.params.exposure)
        assertTrue(store.delete("/old.jpg"))
        assertNull(store.load("/old.jpg"))
        // A second delete of the same draft returns false instead of throwing.
        assertFalse(store.delete("/old.jpg"))
    }

    @Test
    fun aDamagedDraftFileBlocksNeitherSavingNorTheOtherDrafts() {
        // "{" is unparseable legacy JSON. Saving must still succeed, and the damaged file must not
        // show up as a draft.
        File(context.filesDir, "current_draft.json").writeText("{")
        val store = DraftStore(context)
        assertTrue(store.save("/a.jpg", EditParams(contrast = 0.2f)))
        // An empty file in drafts/ must be skipped by list. The directory exists only because of
        // the save above, so this order is required.
        File(context.filesDir, "drafts/broken.json").writeText("")
        assertEquals(listOf("/a.jpg"), store.list().map { it.imagePath })
        assertTrue(store.delete("/a.jpg"))
    }

    @Test
    fun presetLibraryPersistsAndBackupImportMergesWithoutDuplicates() {
        val mine = Preset("user_1", "Mine", "", EditParams(exposure = 0.4f))
        val store = PresetStore(context)
        // The second argument is the set of favourite ids.
        store.save(PresetLibrary(listOf(mine), setOf("user_1")))
        val library = store.load()
        assertEquals(listOf(mine), library.presets)

        val backup = PresetTransfer.decode(PresetTransfer.encode(library).inputStream())
        // Merging a library with its own backup must add nothing.
        val again = PresetTransfer.merge(library, backup)
        assertEquals(0, again.library.presets.size - library.presets.size)
        val other = Preset("user_2", "Other", "", EditParams(saturation = -0.5f))
        val merged = PresetTransfer.merge(library, PresetTransfer.decode(PresetTransfer.encode(PresetLibrary(listOf(other), setOf("user_2"))).inputStream()))
        // The imported preset comes first. It must get an id other than its backup id user_2, and
        // its favourite mark must move to that new id.
        val added = merged.library.presets.first()
        assertEquals(2, merged.library.presets.size)
        assertTrue(added.id != "user_2" && added.id in merged.library.favorites)
        // A format field other than the preset one is refused.
        assertThrows(Exception::class.java) { PresetTransfer.decode("{\"format\":\"other\"}".byteInputStream()) }
        // A quote mark in a comment opens no string, so the depth limit still holds.
        val nested = "// Lin's presets\n{\"format\":\"oblano-presets\",\"version\":1,\"presets\":${"[".repeat(17)}${"]".repeat(17)},\"favorites\":[]}"
        // Seventeen nested array levels must fail with the nesting message, not a general parse
        // error.
        assertEquals("备份文件嵌套过深", assertThrows(IllegalArgumentException::class.java) { PresetTransfer.decode(nested.byteInputStream()) }.message)
    }

    @Test
    fun recipeCodeRoundTripsAndCorruptCodeIsRefused() {
        // The colon in the title comes back as "·". decode must find the code inside surrounding
        // text, before it or after it.
        val code = RecipeCode.encode(EditParams(exposure = 0.7f, tint = 0.1f), "晨光:一")
        val decoded = RecipeCode.decode("看这个 $code")
        assertEquals("晨光·一", decoded.title)
        assertEquals(0.7f, decoded.params.exposure)
        assertEquals(0.7f, RecipeCode.decode("${code}请查收").params.exposure)
        // Dropping the last 12 characters must make decode throw, so a truncated code never yields
        // params.
        assertThrows(Exception::class.java) { RecipeCode.decode(code.dropLast(12)) }
    }

    @Test
    fun styleStoreSavesRenamesDeletes() {
        val store = StyleStore(context)
        assertTrue(store.save(style("Warm", 0.2f)))
        // A rename is a save of a copy with the same id, so list still shows one style.
        assertTrue(store.save(store.load("s_Warm")!!.copy(name = "Sunset")))
        assertEquals(listOf("Sunset"), store.list().map { it.name })
        assertTrue(store.delete("s_Warm"))
        assertTrue(store.list().isEmpty())
        // The name gives the id s_../x, and save must return false for it.
        assertFalse(store.save(style("../x", 0f)))
    }

    @Test
    fun personalPackageImportsAndInterruptedImportRollsBack() {
        // The package holds two styles and one retouch setting, and it is decoded once for reuse
        // below.
        val package_ = PortableData.encode(listOf(style("A", 0.1f), style("B", 0.2f)), BeautySettings(smooth = 0.5f))
        val incoming = PortableData.decode(package_.inputStream())
        // A block comment before the JSON, then 17 nested array levels in styles: the depth error
        // must still fire.
        val nested = "/* Lin's data */{\"format\":\"oblano-portable\",\"styles\":${"[".repeat(17)}${"]".repeat(17)}}"
        assertEquals("数据包嵌套过深", assertThrows(IllegalArgumentException::class.java) { PortableData.decode(nested.byteInputStream()) }.message)

        // A crash after the first style write leaves the journal; the next access rolls it back.
        RetouchPreferenceStore(context).save(BeautySettings(whiten = 0.3f))
        assertThrows(OutOfMemoryError::class.java) {
            // The hook throws an Error, not an Exception, when given 1, so the import stops in the
            // middle as if the process crashed.
            PortableStore(context) { if (it == 1) throw OutOfMemoryError("crash") }.import(incoming, replaceRetouch = true)
        }
        // The journal is checked before StyleStore is touched, because that access performs the
        // rollback that deletes it.
        assertTrue(PersonalDataLock.journal(context).exists())
        assertTrue(StyleStore(context).list().isEmpty())
        assertFalse(PersonalDataLock.journal(context).exists())
        assertEquals(0.3f, RetouchPreferenceStore(context).load()!!.whiten)

        // After the rollback, a clean import adds both styles and replaces the retouch settings.
        val result = PortableStore(context).import(incoming, replaceRetouch = true)
        assertEquals(2, result.additions.size)
        val snapshot = PortableStore(context).snapshot()
        assertEquals(setOf("A", "B"), snapshot.styles.map { it.name }.toSet())
        assertEquals(0.5f, snapshot.retouch!!.smooth)
        // Importing the same package again adds nothing, because both styles are already present.
        assertEquals(0, PortableStore(context).import(incoming, replaceRetouch = false).additions.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun avatarCropOfAWholeSquarePhotoLeavesThePhotoUsable() {
        // A 400×400 flat grey source photo.
        val photo = Bitmap.createBitmap(IntArray(400 * 400) { Color.GRAY }, 400, 400, Bitmap.Config.ARGB_8888)
        // The result must be 320 px wide, and the source bitmap must stay unrecycled so the caller
        // can keep using it.
        assertEquals(320, CompanionStore.cropSquareRegion(photo, 1f, 0f, 0f).width)
        assertFalse(photo.isRecycled)
    }

    @Test
    fun aiSettingsRoundTripWithKeysOnlyAsCiphertext() {
        AndroidKeyStoreStandIn.install()
        val config = AiConfig(chat = ModelEndpoint("http://127.0.0.1:1/v1", "sk-chat-secret", "gpt"), imageSize = "512x512")
        AiSettingsStore.save(context, config)
        val stored = File(context.filesDir, "ai/settings.json").readText()
        // The raw settings file must not contain the key text, yet load must return an equal
        // config, so the key round-trips in encrypted form.
        assertFalse(stored.contains("sk-chat-secret"))
        assertEquals(config, AiSettingsStore.load(context))
        val id = AiSettingsStore.deviceInstallationId(context)
        // The installation id must stay the same across calls.
        assertEquals(id, AiSettingsStore.deviceInstallationId(context))
        AiSettingsStore.clear(context)
        // After clear, load returns a default AiConfig.
        assertEquals(AiConfig(), AiSettingsStore.load(context))
    }
}
