/*
 * Lists the three possible results of an upload attempt.
 */
package com.oblano.color.analytics

enum class UploadOutcome { DELIVERED, RETRY, DISABLED }
