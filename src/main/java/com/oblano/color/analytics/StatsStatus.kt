/*
 * A snapshot of the stats state, including the count of pending events.
 */
package com.oblano.color.analytics

data class StatsStatus(
    val enabled: Boolean,
    val pending: Int,
    val lastUploadAt: Long,
    val lastUploadOk: Boolean,
    val installId: String
)
