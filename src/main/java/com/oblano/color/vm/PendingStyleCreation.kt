package com.oblano.color.vm

import com.oblano.color.engine.ReferenceReview
import com.oblano.color.model.StyleProfile

/** A style profile pending creation, together with its reference review. */
data class PendingStyleCreation(
    val profile: StyleProfile,
    val review: ReferenceReview,
)
