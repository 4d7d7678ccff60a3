package com.oblano.color.model

/** 内置预设；其 id 保留，个人预设与导入的备份不可占用。 */
object Presets {
    val BUILT_IN: List<Preset> = listOf(
        Preset("builtin_clear", "通透", "提亮阴影，轻微加强清晰度",
            EditParams(exposure = 0.1f, contrast = 0.1f, shadows = 0.25f, vibrance = 0.15f, texture = 0.1f)),
        Preset("builtin_warm_film", "暖调胶片", "偏暖的低对比胶片质感",
            EditParams(contrast = -0.1f, temperature = 0.2f, highlights = -0.2f, grain = 0.25f, halation = 0.15f)),
        Preset("builtin_cool_mist", "冷雾蓝", "冷色低饱和，阴影偏青",
            EditParams(temperature = -0.2f, saturation = -0.15f, shadowGrade = -0.5f, gradeStrength = 0.3f)),
        Preset("builtin_mono", "黑白", "去色并提高对比",
            EditParams(contrast = 0.2f, saturation = -1f, grain = 0.15f)),
    )
}
