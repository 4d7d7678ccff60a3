/*
 * Builds one row of a lazy style list: finds the style at index and wires StyleRow's rename,
 * details and delete callbacks to shared mutable states.
 */
package com.oblano.color.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblano.color.model.StyleProfile

internal class StyleItemContent(
    private val items: List<StyleProfile>,
    private val renaming: MutableState<StyleProfile?>,
    private val renamedName: MutableState<String>,
    private val details: MutableState<StyleProfile?>,
    private val pendingDelete: MutableState<StyleProfile?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val style = items[index]
        // Keyed on style, so callbacks are rebuilt when another style moves to this index; rename
        // also fills the edit field with the current name.
        val rename: () -> Unit = remember(style) {
            {
                renaming.value = style
                renamedName.value = style.name
            }
        }
        val showDetails: () -> Unit = remember(style) { { details.value = style } }
        val requestDelete: () -> Unit = remember(style) { { pendingDelete.value = style } }
        StyleRow(style, rename, showDetails, requestDelete)
    }
}
