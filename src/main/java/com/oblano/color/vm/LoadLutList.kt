package com.oblano.color.vm

import com.oblano.color.model.LutProfile

/** 导入 LUT 列表加载。 */
private suspend fun EditorViewModel.loadLutList(): List<LutProfile> = lutStore.list()
