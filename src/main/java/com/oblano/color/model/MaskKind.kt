/*
 * Four mask types, each paired with a display label string.
 */
package com.oblano.color.model

enum class MaskKind(val label: String) { Brush("画笔"), Linear("线性"), Radial("径向"), Full("全图") }
