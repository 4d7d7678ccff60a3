/*
 * Holds the persisted upload settings and last-upload state that StatsClient reads.
 */
package com.oblano.color.analytics

data class StatsSettings(
    val installId: String,
    val enabled: Boolean,
    val installReported: Boolean,
    val lastUploadAt: Long,
    val lastUploadOk: Boolean
)
