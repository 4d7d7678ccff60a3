/*
 * Labels the import button with an in-progress text while styles are busy, and a confirm text
 * otherwise.
 */
package com.oblano.color.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.oblano.color.vm.EditorViewModel

internal class ImportLabel(private val vm: EditorViewModel) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (vm.stylesBusy) "正在导入…" else "确认导入")
    }
}
