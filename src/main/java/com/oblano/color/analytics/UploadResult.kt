/*
 * Pairs an UploadOutcome with an optional message that defaults to null.
 */
package com.oblano.color.analytics

data class UploadResult(val outcome: UploadOutcome, val message: String? = null)
