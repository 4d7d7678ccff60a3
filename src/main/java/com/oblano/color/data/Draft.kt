package com.oblano.color.data

import com.oblano.color.model.AssistedEdit
import com.oblano.color.model.EditParams

/** 编辑草稿：原图路径 + 参数 */
data class Draft(
    val imagePath: String,
    val params: EditParams,
    val updatedAt: Long,
    val assisted: AssistedEdit? = null,
)
