package com.oblano.color.vm

import com.oblano.color.data.Draft

/** 草稿列表加载。 */
private suspend fun EditorViewModel.loadDraftList(): List<Draft> = drafts.list()
