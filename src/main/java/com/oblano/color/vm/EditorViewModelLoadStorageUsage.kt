package com.oblano.color.vm

import com.oblano.color.data.DraftStorageUsage

/** 草稿占用统计。 */
private suspend fun EditorViewModel.loadStorageUsage(): DraftStorageUsage = draftStorage.usage()
