package com.oblano.color.ui

// Kind of drag performed on a mask
enum class MaskDragMode {
    /**
     * A when expression used as a value must cover all eight entries.
     */
    PAINT_BRUSH, MOVE_BRUSH, MOVE_SHAPE,
    LINEAR_START, LINEAR_END,
    RADIAL_RX, RADIAL_RY, RADIAL_CORNER
}
