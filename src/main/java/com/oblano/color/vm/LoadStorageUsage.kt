package com.oblano.color.vm

import com.oblano.color.data.DraftStorageUsage

/** 草稿占用统计。 */
internal suspend fun EditorViewModel.loadStorageUsage(): DraftStorageUsage = draftStorage.usage()
