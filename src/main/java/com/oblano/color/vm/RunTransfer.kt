package com.oblano.color.vm

import com.oblano.color.data.PresetLibrary

/** 在当前协程中执行传入的动作并返回其结果。 */
internal suspend fun EditorViewModel.runTransfer(
    action: () -> Pair<PresetLibrary, String>,
): Pair<PresetLibrary, String> = action()
