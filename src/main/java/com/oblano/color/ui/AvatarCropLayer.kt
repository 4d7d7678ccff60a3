/*
 * Wraps the crop parameters in a graphics-layer lambda that forwards them, with the layer scope,
 * to applyAvatarCropLayer.
 */
package com.oblano.color.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

class AvatarCropLayer(
    val maxSrcW: Float,
    val maxSrcH: Float,
    val zoom: MutableFloatState,
    val normOffsetX: MutableFloatState,
    val normOffsetY: MutableFloatState,
) : Function1<GraphicsLayerScope, Unit> {
    /**
     * The state holders are passed rather than their current values, so the callee sees the values
     * at each invocation.
     */
    override fun invoke(layerScope: GraphicsLayerScope) {
        applyAvatarCropLayer(
            maxSrcW,
            maxSrcH,
            zoom,
            normOffsetX,
            normOffsetY,
            layerScope,
        )
    }
}
