/*
 * Draws the preset library panel: a header with a favourites filter and a save action, a row for
 * recipe codes, import and export, a strength slider for the applied preset, and horizontal
 * shelves of personal and built-in presets. Every change to presets goes through EditorViewModel,
 * and the panel keeps only UI state such as dialog visibility, text being edited and which preset
 * a dialog is for. Four dialogs are composed after the main column and appear when showSaveDialog,
 * renamingId, presetToDelete or showRecipeDialog is set. The per-preset export passes its id
 * through pendingExportId, because the document picker's callback receives only the chosen uri.
 * PresetShelf draws one list and shows rename, export and delete only when those callbacks are
 * given.
 */
package com.oblano.color.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.model.Preset
import com.oblano.color.model.Presets
import com.oblano.color.vm.EditorViewModel
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * Reads vm.presetLibrary, presetsBusy, appliedPreset and preview on every recomposition. Each
 * dialog's confirm action calls one view-model method and then clears its own state, which closes
 * the dialog.
 */
@Composable
fun PresetLibraryPanel(vm: EditorViewModel) {
    // These values use remember, so they reset when the activity is recreated. The rename and
    // pending-export values below use rememberSaveable, so they are still set when the system
    // returns from the document picker.
    var showSaveDialog by remember { mutableStateOf(false) }
    var saveName by remember { mutableStateOf("") }
    var includeExposure by remember { mutableStateOf(false) }
    var includeWhiteBalance by remember { mutableStateOf(false) }
    // A single flag filters both the personal and the built-in shelf against the same favourites
    // set.
    var favoritesOnly by remember { mutableStateOf(false) }
    // While this is non-null the delete confirmation dialog is shown for that preset.
    var presetToDelete by remember { mutableStateOf<Preset?>(null) }
    // A non-null id opens the rename dialog. renamedName is seeded from the preset's current name
    // when the dialog opens.
    var renamingId by rememberSaveable { mutableStateOf<String?>(null) }
    var renamedName by rememberSaveable { mutableStateOf("") }
    // 记住待导出的个人预设 id，文件位置选定后再导出。
    var pendingExportId by rememberSaveable { mutableStateOf<String?>(null) }
    // recipeInput is filled with the current recipe code before the dialog opens, so the field
    // never starts empty.
    var showRecipeDialog by remember { mutableStateOf(false) }
    var recipeInput by remember { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current
    val library = vm.presetLibrary
    // OpenDocument returns null when the picker is cancelled, and only a real uri reaches
    // vm.importPresets.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let(vm::importPresets) }
    // Passes null as the preset id, whereas the per-preset launcher below always passes a single
    // id.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> uri?.let { vm.exportPresets(it, null) } }
    // This launcher is shared by every personal preset, so the id to export is read from
    // pendingExportId rather than from the callback.
    val presetExportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        val id = pendingExportId
        // The id is cleared before uri is checked, so a cancelled picker also drops it and a later
        // launch cannot export a stale preset.
        pendingExportId = null
        if (uri != null && id != null) vm.exportPresets(uri, id)
    }

    Column {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "调色预设",
                color = Palette.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f)
            )
            // The label shows the mode currently in effect, and tapping flips it.
            TextAction(
                if (favoritesOnly) "★ 只看收藏" else "☆ 全部",
                onClick = { favoritesOnly = !favoritesOnly }
            )
            // Enabled only when no preset work is running and a preview exists. The default name
            // counts personal presets, so with three saved presets it reads 我的预设 4. Both
            // checkboxes are reset to unchecked every time the dialog opens.
            TextAction(
                "保存当前",
                enabled = !vm.presetsBusy && vm.preview != null,
                onClick = {
                    saveName = "我的预设 ${library.presets.size + 1}"
                    includeExposure = false
                    includeWhiteBalance = false
                    showSaveDialog = true
                }
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The caption becomes a progress notice while vm.presetsBusy is true.
            Text(
                if (vm.presetsBusy) "正在处理预设…" else "配方备份与口令",
                color = Palette.textTertiary,
                fontSize = 11.sp,
                modifier = Modifier.weight(1f)
            )
            // Not gated on presetsBusy. It seeds the dialog with the code for the current edit
            // before showing it.
            TextAction(
                "✦ 配方口令",
                emphasized = true,
                color = Palette.lilac,
                onClick = {
                    recipeInput = vm.exportRecipeCode()
                    showRecipeDialog = true
                }
            )
            // Accepts JSON, any text type or a generic binary type, so files whose MIME type was
            // not kept can still be chosen.
            TextAction("导入", enabled = !vm.presetsBusy, onClick = {
                importLauncher.launch(
                    arrayOf("application/json", "text/*", "application/octet-stream")
                )
            })
            // LocalDate.now() formats as ISO year-month-day, so each day's export gets a distinct
            // suggested file name.
            TextAction("导出", enabled = !vm.presetsBusy, onClick = {
                exportLauncher.launch("OblaNo-presets-${LocalDate.now()}.json")
            })
        }
        // Shown only while a preset is applied. Clearing the preset removes the slider and its
        // label.
        vm.appliedPreset?.let { applied ->
            Column(Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) {
                Text("已应用：${applied.name}", color = Palette.accent, fontSize = 12.sp)
                // The view model stores strength as 0..1 and the slider works in percent. For
                // example, 0.75 is shown as 75 and "75%", and dragging to 40 sends 0.4 back.
                // commitGesture runs when a drag ends and right after a reset to 1f, which is
                // 100%.
                ParamSlider(
                    "预设强度",
                    vm.presetStrength * 100f,
                    range = 0f..100f,
                    defaultValue = 100f,
                    valueText = "${(vm.presetStrength * 100).roundToInt()}%",
                    step = 1f,
                    scale = 1f,
                    unit = "%",
                    onValueChange = { vm.updatePresetStrength(it / 100f) },
                    onValueChangeFinished = vm::commitGesture,
                    onReset = {
                        vm.updatePresetStrength(1f)
                        vm.commitGesture()
                    }
                )
                TextAction("清除预设", onClick = vm::clearPreset)
            }
        }
        // With favoritesOnly off, the predicate is true for every preset. With it on, only presets
        // whose id is in library.favorites remain.
        val personal = library.presets.filter {
            !favoritesOnly || library.favorites.contains(it.id)
        }
        val builtIn = Presets.BUILT_IN.filter {
            !favoritesOnly || library.favorites.contains(it.id)
        }
        // This message appears only when both filtered lists are empty. Its text assumes the
        // favourites filter is the cause.
        if (personal.isEmpty() && builtIn.isEmpty()) {
            Text(
                "还没有收藏，点预设下的 ☆ 收藏。",
                Modifier.padding(14.dp),
                color = Palette.textTertiary,
                fontSize = 12.sp
            )
        }
        // The heading and the shelf are both skipped when no personal preset passes the filter.
        if (personal.isNotEmpty()) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) {
                SectionLabel("我的预设")
            }
            // Only the personal shelf receives rename, export and delete callbacks. onExport
            // stores the id before launching, because the launcher's callback cannot carry it.
            PresetShelf(
                personal,
                vm,
                onDelete = { presetToDelete = it },
                onRename = {
                    renamingId = it.id
                    renamedName = it.name
                },
                onExport = {
                    pendingExportId = it.id
                    presetExportLauncher.launch(
                        "OblaNo-preset-${LocalDate.now()}.json"
                    )
                }
            )
        }
        if (builtIn.isNotEmpty()) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) {
                SectionLabel("内置预设")
            }
            // No callbacks are passed, so built-in presets offer only apply and favourite.
            PresetShelf(builtIn, vm)
        }
    }
    if (showSaveDialog) {
        AlertDialog(
            onDismissRequest = { showSaveDialog = false },
            title = { Text("保存为个人预设") },
            text = {
                Column {
                    // Input is cut to 24 characters as it is typed. Save stays disabled while the
                    // name is blank, and the name is passed to savePersonalPreset untrimmed.
                    OutlinedTextField(
                        saveName,
                        { saveName = it.take(24) },
                        singleLine = true,
                        label = { Text("预设名称") }
                    )
                    // These two flags go to savePersonalPreset together with the name.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            includeExposure,
                            { includeExposure = it }
                        )
                        Text("包含曝光")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            includeWhiteBalance,
                            { includeWhiteBalance = it }
                        )
                        Text("包含白平衡")
                    }
                    Text(
                        "未勾选的项目沿用目标照片参数。蒙版绑定照片，此版本只保存全局调色。",
                        color = Palette.textSecondary,
                        fontSize = 12.sp
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = saveName.isNotBlank(),
                    onClick = {
                        vm.savePersonalPreset(
                            saveName,
                            includeExposure,
                            includeWhiteBalance
                        )
                        showSaveDialog = false
                    }
                ) { Text("保存") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showSaveDialog = false }
                ) { Text("取消") }
            }
        )
    }
    // Validity is recomputed on every recomposition from the trimmed text. It must be non-empty,
    // at most 24 characters and free of ISO control characters. For example, "  " trims to empty
    // and marks the field as an error. The untrimmed renamedName is what gets sent to
    // renamePersonalPreset.
    renamingId?.let { id ->
        val name = renamedName.trim()
        val valid = name.isNotEmpty() && name.length <= 24 &&
            name.none { char -> char.isISOControl() }
        AlertDialog(
            onDismissRequest = { renamingId = null },
            title = { Text("重命名个人预设") },
            text = {
                Column {
                    // Typing is limited to 24 characters here, so the length check above is always
                    // met before trimming.
                    OutlinedTextField(
                        renamedName,
                        { renamedName = it.take(24) },
                        isError = !valid,
                        singleLine = true,
                        label = { Text("预设名称") }
                    )
                    Text(
                        "仅更新预设库名称。已应用的草稿保留原名称和配方，再次套用时使用新名称。",
                        color = Palette.textSecondary,
                        fontSize = 12.sp
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = valid && !vm.presetsBusy,
                    onClick = {
                        vm.renamePersonalPreset(id, renamedName)
                        renamingId = null
                    }
                ) { Text("重命名") }
            },
            dismissButton = {
                TextButton({ renamingId = null }) { Text("取消") }
            }
        )
    }
    // Deletion goes through vm.deletePersonalPreset using the captured preset's id, so a later
    // rename does not change which preset is removed.
    presetToDelete?.let { preset ->
        AlertDialog(
            onDismissRequest = { presetToDelete = null },
            title = { Text("删除个人预设？") },
            text = { Text("删除「${preset.name}」？已应用的草稿与成片不受影响。") },
            confirmButton = {
                TextButton(onClick = {
                    vm.deletePersonalPreset(preset.id)
                    presetToDelete = null
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(
                    onClick = { presetToDelete = null }
                ) { Text("取消") }
            }
        )
    }
    // The apply button needs non-blank text and no running preset work. It passes whatever is in
    // the field, edited or pasted, to vm.applyRecipeCode and closes the dialog.
    if (showRecipeDialog) {
        AlertDialog(
            onDismissRequest = { showRecipeDialog = false },
            title = { Text("配方口令") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        "将当前照片的整套调色、曲线、HSL 与光学氛围编码为短口令分享给好友，或粘贴别人的 LA1: 口令一键套用同款色调：",
                        color = Palette.textSecondary,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                    // The field is not length-limited or filtered, and any text is accepted until
                    // applyRecipeCode handles it.
                    OutlinedTextField(
                        value = recipeInput,
                        onValueChange = { recipeInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 3, maxLines = 5,
                        label = { Text("LA1: 配方口令") }
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Regenerates the code from the view model instead of copying the field,
                        // so the field's edits are overwritten with the code that was copied.
                        TextAction("复制当前口令", emphasized = true, onClick = {
                            val code = vm.exportRecipeCode()
                            recipeInput = code
                            clipboard.setText(AnnotatedString(code))
                            vm.setMessage("已复制配方口令到剪贴板")
                        })
                        // getText() gives null when the clipboard holds no text, and in that case
                        // the field keeps its contents.
                        TextAction("从剪贴板粘贴", onClick = {
                            clipboard.getText()?.text?.let { recipeInput = it }
                        })
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = recipeInput.isNotBlank() && !vm.presetsBusy,
                    onClick = {
                        vm.applyRecipeCode(recipeInput)
                        showRecipeDialog = false
                    }
                ) { Text("套用这套配方") }
            },
            dismissButton = {
                TextButton({ showRecipeDialog = false }) { Text("关闭") }
            }
        )
    }
}

/**
 * With all callbacks left as null, each item shows only the preset chip and the favourite toggle.
 */
@Composable
private fun PresetShelf(
    presets: List<Preset>,
    vm: EditorViewModel,
    onDelete: ((Preset) -> Unit)? = null,
    onRename: ((Preset) -> Unit)? = null,
    onExport: ((Preset) -> Unit)? = null
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Items are keyed by preset id, so ids must be unique within one list. LazyRow rejects
        // duplicate keys and keeps item state tied to the id when the list changes.
        items(presets, key = { it.id }) { preset ->
            val isFavorite = vm.presetLibrary.favorites.contains(preset.id)
            val busy = vm.presetsBusy
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
            ) {
                // The chip is marked as selected when its id equals the applied preset's id.
                PresetChip(
                    preset.name,
                    vm.appliedPreset?.id == preset.id,
                    onClick = { vm.applyPreset(preset) }
                )
                // The favourite toggle stays clickable while presetsBusy is true, unlike the
                // optional actions below.
                Text(
                    if (isFavorite) "★ 收藏" else "☆ 收藏",
                    modifier = Modifier.semantics {
                        // The description names the action a tap will perform, not the current
                        // state.
                        contentDescription = if (isFavorite) "取消收藏" else "收藏"
                        role = Role.Button
                    }.clickable { vm.togglePresetFavorite(preset.id) }.padding(top = 2.dp),
                    color = if (isFavorite) Palette.accent else Palette.textTertiary,
                    fontSize = 11.sp
                )
                // Rename, export and delete are each disabled while busy and dimmed to 45% of the
                // tertiary colour. Each callback hands the whole preset back to the panel.
                onRename?.let { rename ->
                    Text(
                        "改名",
                        modifier = Modifier.semantics {
                            contentDescription = "重命名个人预设"
                            role = Role.Button
                        }.clickable(enabled = !busy) {
                            rename(preset)
                        }.padding(4.dp),
                        color = if (busy) Palette.textTertiary.copy(0.45f) else Palette.textSecondary,
                        fontSize = 11.sp
                    )
                }
                onExport?.let { export ->
                    Text(
                        "导出",
                        modifier = Modifier.semantics {
                            contentDescription = "导出个人预设"
                            role = Role.Button
                        }.clickable(enabled = !busy) {
                            export(preset)
                        }.padding(4.dp),
                        color = if (busy) Palette.textTertiary.copy(0.45f) else Palette.textSecondary,
                        fontSize = 11.sp
                    )
                }
                onDelete?.let { delete ->
                    Text(
                        "删除",
                        modifier = Modifier.semantics {
                            contentDescription = "删除个人预设"
                            role = Role.Button
                        }.clickable(enabled = !busy) {
                            delete(preset)
                        }.padding(4.dp),
                        color = if (busy) Palette.textTertiary.copy(0.45f) else Palette.textSecondary,
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}
