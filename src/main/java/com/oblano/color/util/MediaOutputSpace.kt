/*
 * Checks free space on external storage before media output and classifies exceptions caused by a
 * full disk. requireSpace requires the payload plus a 4 MiB reserve to be free. classify wraps
 * disk-full errors in MediaOutputSpaceException. The byte provider can be swapped, and a null
 * reading skips the check.
 */
package com.oblano.color.util

import android.database.sqlite.SQLiteFullException
import android.os.Environment
import android.os.StatFs
import android.system.ErrnoException
import android.system.OsConstants
import java.io.IOException
import java.util.concurrent.CancellationException

object MediaOutputSpace {
    private const val SAFETY_RESERVE_BYTES = 4L * 1024L * 1024L

    /**
     * Null means free space is unknown.
     */
    @Volatile
    internal var availableBytesProvider: () -> Long? = ::deviceAvailableBytes

    private fun deviceAvailableBytes(): Long? = try {
        StatFs(Environment.getExternalStorageDirectory().absolutePath).availableBytes
    } catch (_: IllegalArgumentException) {
        null
    } catch (_: SecurityException) {
        null
    }

    fun requireSpace(destination: String, payloadBytes: Long = 0) {
        val available = availableBytesProvider() ?: return
        // Example: 5 MiB available and a 2 MiB payload leave 1 MiB after the reserve, so it
        // throws. A negative payload counts as 0.
        if (available - SAFETY_RESERVE_BYTES < payloadBytes.coerceAtLeast(0)) {
            throw MediaOutputSpaceException(destination)
        }
    }

    fun classify(destination: String, error: Throwable): Throwable {
        // Already classified errors, non-Exception throwables and cancellations pass through
        // unchanged.
        if (error is MediaOutputSpaceException || error !is Exception || error is CancellationException) return error
        // Walks at most 12 links of the cause chain, which also stops a cyclic chain.
        val nativeSpaceFull = generateSequence<Throwable>(error) { it.cause }
            .take(12)
            .any {
                it is SQLiteFullException ||
                    (it is ErrnoException && it.errno == OsConstants.ENOSPC)
            }
        val deviceFull = error is IOException &&
            (availableBytesProvider() ?: Long.MAX_VALUE) < SAFETY_RESERVE_BYTES
        return if (nativeSpaceFull || deviceFull) MediaOutputSpaceException(destination, error) else error
    }
}
