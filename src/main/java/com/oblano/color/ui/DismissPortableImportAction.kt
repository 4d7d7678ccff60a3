/*
 * Invoking it asks the view model to dismiss the portable import.
 */
package com.oblano.color.ui

import com.oblano.color.vm.EditorViewModel

internal class DismissPortableImportAction(private val vm: EditorViewModel) {
    operator fun invoke() {
        vm.dismissPortableImport()
    }
}
