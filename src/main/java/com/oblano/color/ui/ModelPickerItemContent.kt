package com.oblano.color.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Each row shows the model name, highlights the current one with the
 *  accent colour, and selects it on click. */
class ModelPickerItemContent(
    private val items: List<String>,
    private val onSelect: (String) -> Unit,
    private val current: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; the click lambda captures this model rather than the index.
        val model = items[index]
        TextButton(
            onClick = { onSelect(model) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                text = model,
                color = if (model == current) Palette.accent else Palette.textPrimary,
            )
        }
    }
}
