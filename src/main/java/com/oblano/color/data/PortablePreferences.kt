/*
 * Holds decode's checked result: styles, and retouch settings, or null when the export held none.
 */
package com.oblano.color.data

import com.oblano.color.model.BeautySettings
import com.oblano.color.model.StyleProfile

data class PortablePreferences(
    val styles: List<StyleProfile>,
    val retouch: BeautySettings?,
)
