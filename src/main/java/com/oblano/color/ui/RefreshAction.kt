/*
 * Adapts a SupportViewModel into a no-argument callback that calls refresh.
 */
package com.oblano.color.ui

import com.oblano.color.vm.SupportViewModel

private class RefreshAction(
    private val viewModel: SupportViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.refresh()
    }
}
