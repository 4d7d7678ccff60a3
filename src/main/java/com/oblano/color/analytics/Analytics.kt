package com.oblano.color.analytics

import android.app.Application
import com.oblano.color.BuildConfig
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Opt-in usage statistics: events go into StatsStore's queue only while statistics are on, and
 * are uploaded to STATS_BACKEND_URL at the start of a session (at most every 6 hours), after
 * enabling and on request. Turning statistics off clears the queue.
 */
class Analytics(private val application: Application) {
    private val store = StatsStore(application)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val uploadMutex = Mutex()
    private var sessionId = UUID.randomUUID().toString()
    private var sessionStarted = false

    /** Never throws: a statistics failure must not break the action it records. */
    fun record(name: String, props: Map<String, Any> = emptyMap()) {
        runCatching {
            if (store.loadSettings().enabled) store.append(name, System.currentTimeMillis(), props)
        }
    }

    /** Opens this process's session once: reports the install once per id, then uploads when due. */
    @Synchronized
    fun ensureSession() {
        val settings = store.loadSettings()
        if (!settings.enabled) return
        if (!sessionStarted) {
            sessionStarted = true
            if (!settings.installReported) {
                record("app_install")
                store.updateSettings { copy(installReported = true) }
            }
            record("session_start")
        }
        if (System.currentTimeMillis() - settings.lastUploadAt >= UPLOAD_INTERVAL_MS) scope.launch { flush() }
    }

    @Synchronized
    fun setEnabled(enabled: Boolean) {
        store.updateSettings { copy(enabled = enabled) }
        if (enabled) {
            ensureSession()
            scope.launch { flush() }
        } else {
            sessionStarted = false
            store.clearQueue()
        }
    }

    fun status(): StatsStatus {
        val settings = store.loadSettings()
        return StatsStatus(settings.enabled, store.pendingCount(), settings.lastUploadAt, settings.lastUploadOk, settings.installId)
    }

    /** Sends the queue in one batch; delivered events leave the queue, a retry keeps them. */
    suspend fun flush(): Unit = withContext(Dispatchers.IO) {
        uploadMutex.withLock {
            val settings = store.loadSettings()
            if (!settings.enabled) return@withLock
            val events = store.pendingEvents()
            val result = StatsClient.upload(BuildConfig.STATS_BACKEND_URL, settings, sessionId, events)
            when (result.outcome) {
                UploadOutcome.DELIVERED -> {
                    store.remove(events.map { it.optString("id") }.toSet())
                    store.updateSettings { copy(lastUploadAt = System.currentTimeMillis(), lastUploadOk = true) }
                }
                UploadOutcome.RETRY -> store.updateSettings { copy(lastUploadAt = System.currentTimeMillis(), lastUploadOk = false) }
                UploadOutcome.DISABLED -> Unit
            }
        }
    }

    fun clearQueue() = store.clearQueue()

    /** A new install id under a new session; statistics stay off until turned on again. */
    @Synchronized
    fun resetIdentity() {
        store.resetIdentity()
        sessionId = UUID.randomUUID().toString()
        sessionStarted = false
    }

    companion object {
        private const val UPLOAD_INTERVAL_MS = 6 * 60 * 60 * 1000L

        @Volatile
        private var instance: Analytics? = null

        fun get(application: Application): Analytics =
            instance?.takeIf { it.application === application } ?: synchronized(this) {
                instance?.takeIf { it.application === application } ?: Analytics(application).also { instance = it }
            }
    }
}
