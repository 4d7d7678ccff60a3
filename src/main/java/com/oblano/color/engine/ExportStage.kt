/*
 * Export progress stages reported to onStage, each with a display label.
 */
package com.oblano.color.engine

/** 导出进度阶段及其展示标签 */
enum class ExportStage(val label: String) {
    Decoding("正在读取原图"),
    Rendering("正在渲染成片"),
    Saving("正在写入相册"),
}
