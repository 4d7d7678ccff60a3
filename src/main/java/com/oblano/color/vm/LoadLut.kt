package com.oblano.color.vm

import com.oblano.color.model.LutProfile
import com.oblano.color.model.LutRef

/** 按引用的 id 读取 LUT。 */
internal suspend fun EditorViewModel.loadLut(reference: LutRef): LutProfile? = lutStore.load(reference.id)
