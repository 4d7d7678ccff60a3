/*
 * Pairs the edit parameters with an optional assisted edit, or null.
 */
package com.oblano.color.model

data class EditorState(
    val params: EditParams,
    val assisted: AssistedEdit? = null,
)
