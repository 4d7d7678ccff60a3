package com.oblano.color.ui

import androidx.compose.runtime.staticCompositionLocalOf

/** UI texts the preset shelf menu and the recipe dialog read through [LocalAppStrings]. */
data class AppStrings(
    val shelfRename: String = "重命名",
    val shelfExport: String = "导出",
    val shelfDelete: String = "删除",
    val recipeApplyCode: String = "套用这套配方",
)

val LocalAppStrings = staticCompositionLocalOf { AppStrings() }
