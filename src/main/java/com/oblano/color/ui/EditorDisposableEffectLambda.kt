package com.oblano.color.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.oblano.color.vm.EditorViewModel

/** Body of the editor's disposable effect, forwarding the captured state. */
class EditorDisposableEffectLambda(
    val enabled: Boolean,
    val viewModel: EditorViewModel,
    val brushSize: Float,
    val brushColor: Long,
    val strokeState: MutableState<Float>,
    val cursorState: MutableState<Float>,
    val maskTools: MaskTools,
) : Function1<DisposableEffectScope, Any> {
    /**
     * The result of editorScreenEffect is passed back as Any without a check. Arguments are
     * positional, with the effect scope last.
     */
    override fun invoke(scope: DisposableEffectScope): Any {
        return editorScreenEffect(enabled, viewModel, brushSize, brushColor, strokeState, cursorState, maskTools, scope)
    }
}
