/*
 * Packages avatar colors and an optional label into a draw lambda that hands them, with the
 * DrawScope, to drawCompanionLayer.
 */
package com.oblano.color.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

class CompanionAvatarDraw(
    val highlightColor: Long,
    val shadowColor: Long,
    val baseColor: Long,
    val showLabel: Boolean,
    val label: String,
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {

        drawCompanionLayer(highlightColor, shadowColor, baseColor, showLabel, label, drawScope)
    }
}
