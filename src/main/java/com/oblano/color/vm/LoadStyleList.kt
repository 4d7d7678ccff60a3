package com.oblano.color.vm

import com.oblano.color.model.StyleProfile

/** 风格库列表加载。 */
internal suspend fun EditorViewModel.loadStyleList(): List<StyleProfile> = styleStore.list()
