/*
 * Runs StatsViewModel against a local BackendStub that listens on the port from the stats backend
 * URL. The stub stores data in a temporary copy of stubs/server/backend-data.json, so each test
 * starts from the same data. The view model's work finishes on the main looper, so every step
 * waits with awaitMain until busy clears or the stub has received the expected events. names()
 * lists the names of the events the stub received, in arrival order.
 */
package com.oblano.color.vm

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.oblano.color.BuildConfig
import com.oblano.color.analytics.Analytics
import com.oblano.color.stubs.BackendStub
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test instance gets a fresh temp copy, which keeps one test's uploads out of the next.
     */
    private val dataFile = File.createTempFile("backend-data", ".json").apply { deleteOnExit() }
    private lateinit var backend: BackendStub

    @Before
    fun start() {
        File("stubs/server/backend-data.json").copyTo(dataFile, overwrite = true)
        backend = BackendStub(URL(BuildConfig.STATS_BACKEND_URL).port, dataFile).start()
    }

    @After
    fun stop() = backend.stop()

    private fun names() = synchronized(backend) { backend.statsEvents.map { it.optString("name") } }

    /**
     * Turning statistics on must both finish the view model's work and deliver session_start to
     * the stub before the model is handed back.
     */
    private fun enabled(): StatsViewModel {
        val vm = StatsViewModel(app)
        vm.setStatsEnabled(true)
        awaitMain { !vm.busy }
        awaitMain { "session_start" in names() }
        return vm
    }

    @Test
    fun nothingIsRecordedOrSentWhileOffAndTurningOnUploadsTheFirstBatch() {
        // While statistics are off, record and flushNow must leave nothing pending and send
        // nothing. The later names() list starts with app_install, which shows the export_ok
        // recorded here was dropped.
        val vm = StatsViewModel(app)
        Analytics.get(app).record("export_ok")
        vm.flushNow()
        vm.refresh()
        awaitMain { vm.installIdFull.isNotEmpty() }
        assertFalse(vm.enabled)
        assertEquals(0, vm.pending)
        assertFalse(vm.busy)

        enabled()
        assertEquals(listOf("app_install", "session_start"), names())
        assertTrue(backend.statsEvents.all { it.optString("installId") == vm.installIdFull })
        vm.refresh()
        awaitMain { vm.enabled && vm.lastUploadOk }
    }

    @Test
    fun uploadNowClearQueueAndResetIdentity() {
        val vm = enabled()
        Analytics.get(app).record("export_ok", mapOf("quality" to 92))
        vm.flushNow()
        awaitMain { !vm.busy }
        assertEquals("统计已上报", vm.message)
        assertTrue("export_ok" in names())

        Analytics.get(app).record("lut_apply")
        vm.refresh()
        // After the upload above, lut_apply is the only event recorded, so refresh must report
        // exactly one pending.
        awaitMain { vm.pending == 1 }
        vm.clearPending()
        awaitMain { !vm.busy }
        assertEquals(0, vm.pending)
        assertEquals("本机待上报的统计已清除", vm.message)

        val oldId = vm.installIdFull
        vm.resetIdentity()
        awaitMain { !vm.busy }
        assertNotEquals(oldId, vm.installIdFull)
        assertFalse(vm.enabled)
        // Three events reached the stub in all: app_install, session_start and export_ok.
        // lut_apply was cleared before any upload, and the reset sent nothing.
        assertEquals(3, names().size)
    }
}
