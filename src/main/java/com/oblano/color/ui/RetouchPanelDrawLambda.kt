package com.oblano.color.ui

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.oblano.color.engine.ImageViewport
import com.oblano.color.vm.EditorViewModel

/**
 * Captures viewport, tools, model and four Long values for the draw body; invoke's argument must
 * be a DrawScope or the cast throws.
 */
class RetouchPanelDrawLambda(
    @JvmField val viewport: ImageViewport,
    @JvmField val tools: MaskTools,
    @JvmField val model: EditorViewModel,
    @JvmField val firstValue: Long,
    @JvmField val secondValue: Long,
    @JvmField val thirdValue: Long,
    @JvmField val fourthValue: Long
) : Function1<Any?, Any?> {

    // Forwards the captured values together with the draw scope to the panel's draw body.
    override fun invoke(p1: Any?): Any? {
        return retouchPanelLambda(viewport, tools, model, firstValue, secondValue, thirdValue, fourthValue, p1 as DrawScope)
    }
}
