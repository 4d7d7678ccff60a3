/*
 * Guards an export with one lock. cancel succeeds only before publishing starts. publish checks
 * for cancellation, marks publishing once, then runs the action outside the lock. Once publishing
 * is marked, cancel returns false.
 */
package com.oblano.color.engine

/** Coordinates cancellation with the final publish step of a cancellable export. */
class ExportControl {
    private var cancelled = false
    private var publishing = false

    fun cancel(): Boolean = synchronized(this) {
        if (publishing) return@synchronized false
        cancelled = true
        true
    }

    @Synchronized
    fun checkActive() {
        if (cancelled) throw ExportCancelledException()
    }

    fun publish(action: () -> Unit) {
        synchronized(this) {
            checkActive()
            // A second publish call throws IllegalStateException.
            check(!publishing) { "导出结果已发布" }
            publishing = true
        }
        action()
    }
}
