/*
 * Defines the editor's eleven tool tabs, each with a display label and an icon key, plus flags
 * that identify the tools with special canvas modes.
 */
package com.oblano.color.ui

enum class EditorTool(val label: String, val iconKind: String) {
    Presets("预设", "tool_presets"),
    Tone("调色", "tool_tone"),
    Detail("细节", "tool_detail"),
    Atmosphere("氛围", "tool_atmosphere"),
    Curves("曲线", "tool_curves"),
    Hsl("色彩", "tool_hsl"),
    Masks("蒙版", "tool_masks"),
    Retouch("修图", "tool_retouch"),
    Lut("LUT", "tool_lut"),
    Geometry("构图", "tool_geometry"),
    Clone("修补", "tool_clone");

    /**
     * Each flag is true for exactly one constant, so at most one of these modes applies to any
     * selected tool.
     */
    val maskActive: Boolean get() = this == Masks
    val retouchActive: Boolean get() = this == Retouch
    val cropActive: Boolean get() = this == Geometry
    val cloneActive: Boolean get() = this == Clone
}
