/*
 * Renders a text button that applies the typed recipe code through the view model and closes the
 * recipe dialog only when applying succeeds.
 */
package com.oblano.color.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblano.color.vm.EditorViewModel

@Composable
private fun RecipeButton(vm: EditorViewModel, recipeInput: MutableState<String>, showRecipeDialog: MutableState<Boolean>) {
    TextButton(
        onClick = {
            if (vm.applyRecipeCode(recipeInput.value)) showRecipeDialog.value = false
        },
        enabled = recipeInput.value.contains("LA1:"),
    ) { Text(LocalAppStrings.current.recipeApplyCode) }
}
