/*
 * IOException whose message names the destination, adds a retry note when cleanup failed, and
 * attaches that cleanup failure as suppressed.
 */
package com.oblano.color.util

import java.io.IOException

class MediaOutputSpaceException(
    destination: String,
    cause: Throwable? = null,
    cleanup: Throwable? = null,
) : IOException(
    "${destination}存储空间不足，请释放空间后重试" +
        if (cleanup != null) "；应用会重试清理未完成文件" else "",
    cause,
) {
    init {
        cleanup?.let(::addSuppressed)
    }
}
