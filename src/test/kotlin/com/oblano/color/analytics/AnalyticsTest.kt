/*
 * Checks, under Robolectric, the life of the analytics queue on one shared instance. Events are
 * dropped while collection is off, queued up to a cap once StatsStore turns it on, and emptied
 * both by clearQueue and by turning collection off. resetIdentity must then give a new install id.
 */
package com.oblano.color.analytics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun queueOnlyWhileOnCappedClearedAndIdentityReset() {
        val analytics = Analytics.get(app)
        // Collection is off in a fresh app, so this event is not queued.
        analytics.record("editor_open")
        assertEquals(0, analytics.status().pending)

        StatsStore(app).updateSettings { copy(enabled = true) }
        // 505 events against the expected cap: pending must read 500, not 505.
        repeat(505) { analytics.record("preset_apply", mapOf("builtin" to true)) }
        assertEquals(500, analytics.status().pending)
        analytics.clearQueue()
        assertEquals(0, analytics.status().pending)

        analytics.record("export_ok")
        // Turning collection off also empties the queue, so the export_ok recorded just before is
        // gone.
        analytics.setEnabled(false)
        assertEquals(0, analytics.status().pending)
        analytics.record("export_ok")
        assertEquals(0, analytics.status().pending)

        val before = analytics.status().installId
        analytics.resetIdentity()
        val after = analytics.status()
        assertNotEquals(before, after.installId)
        assertFalse(after.enabled)
        // get must return the same object, so every status read above came from one shared
        // instance.
        assertTrue(Analytics.get(app) === analytics)
    }
}
