/*
 * Callback that writes the chosen image URL into shared MutableState, so composables reading
 * previewImageUrl recompose with the new value.
 */
package com.oblano.color.ui

import androidx.compose.runtime.MutableState

private class PreviewImageSelected(
    private val previewImageUrl: MutableState<String>,
) : ((String) -> Unit) {
    override fun invoke(url: String) {
        previewImageUrl.value = url
    }
}
