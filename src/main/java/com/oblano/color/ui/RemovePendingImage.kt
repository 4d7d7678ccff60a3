/*
 * Callback that forwards a pending-image index to SupportViewModel.removePendingImage and does no
 * bounds check of its own.
 */
package com.oblano.color.ui

import com.oblano.color.vm.SupportViewModel

internal class RemovePendingImage(
    private val viewModel: SupportViewModel,
) : ((Int) -> Unit) {
    override fun invoke(index: Int) {
        viewModel.removePendingImage(index)
    }
}
