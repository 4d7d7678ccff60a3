/*
 * Holds merge's output: added styles with new ids and the count of duplicates skipped.
 */
package com.oblano.color.data

import com.oblano.color.model.StyleProfile

data class PortableMergeResult(
    val additions: List<StyleProfile>,
    val skipped: Int,
)
