/*
 * Labels the save-style button with an in-progress text while styles are busy, and a save text
 * otherwise.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.oblano.color.vm.EditorViewModel

internal class SaveStyleLabel(private val vm: EditorViewModel) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (vm.stylesBusy) "保存中…" else "保存风格")
    }
}
