/*
 * Callback that writes the given code into redeemCodeToOpen, so any composable reading that
 * nullable state recomposes with the new non-null value.
 */
package com.oblano.color.ui

import androidx.compose.runtime.MutableState

internal class RedeemCodeSelected(
    private val redeemCodeToOpen: MutableState<String?>,
) : ((String) -> Unit) {
    override fun invoke(code: String) {
        redeemCodeToOpen.value = code
    }
}
