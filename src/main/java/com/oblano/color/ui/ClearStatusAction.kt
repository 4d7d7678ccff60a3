/*
 * Adapts a SupportViewModel into a no-argument callback that calls clearStatus each time it is
 * invoked.
 */
package com.oblano.color.ui

import com.oblano.color.vm.SupportViewModel

private class ClearStatusAction(
    private val viewModel: SupportViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.clearStatus()
    }
}
