/*
 * Holds a preset library together with its added and skipped counts.
 */
package com.oblano.color.data

data class PresetImportResult(
    val library: PresetLibrary,
    val added: Int,
    val skipped: Int,
)
