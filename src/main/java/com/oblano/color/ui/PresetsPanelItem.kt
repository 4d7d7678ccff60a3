/*
 * Renders one style profile as a chip that is selected when its id matches the view model's
 * applied style id; tapping the chip applies that profile.
 */
package com.oblano.color.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.oblano.color.model.StyleProfile
import com.oblano.color.vm.EditorViewModel

@Composable
internal fun LazyItemScope.PresetsPanelItem(
    index: Int,
    items: List<StyleProfile>,
    vm: EditorViewModel
) {
    val profile = items[index]
    val selected = profile.id == vm.appliedStyleId
    StyleChip(profile, selected) { vm.applyStyle(profile) }
}
