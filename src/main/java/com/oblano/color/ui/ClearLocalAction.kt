/*
 * Adapts a SupportViewModel into a no-argument callback that calls its clearLocal method.
 */
package com.oblano.color.ui

import com.oblano.color.vm.SupportViewModel

internal class ClearLocalAction(
    private val viewModel: SupportViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.clearLocal()
    }
}
