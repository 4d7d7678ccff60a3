/*
 * Forwards a call to confirm style creation on the view model.
 */
package com.oblano.color.ui

import com.oblano.color.vm.EditorViewModel

internal class ConfirmStyleCreationAction(private val vm: EditorViewModel) {
    operator fun invoke() {
        vm.confirmStyleCreation()
    }
}
