/*
 * Lists the export frame styles, each with the id that fromId matches plus a display label and
 * subtitle.
 */
package com.oblano.color.model

/** 导出画框样式。 */
enum class FrameStyle(val id: String, val label: String, val subtitle: String) {
    NONE("none", "无画框", "原始画幅无边框"),
    POLAROID("polaroid", "拍立得", "复古宽底白边与暗房手写签名"),
    KODAK_FILM("film", "胶卷齿孔", "35mm 电影胶片黑边与琥珀编号"),
    GALLERY_MATTE("gallery", "艺术馆装裱", "画廊级留白卡纸与参数铭牌"),
    HASSELBLAD("hasselblad", "中画幅机身", "经典中画幅取景黑框与胶片压痕");

    companion object {
        /**
         * Null or unknown ids fall back to NONE instead of failing.
         */
        fun fromId(id: String?): FrameStyle =
            entries.firstOrNull { it.id == id } ?: NONE
    }
}
