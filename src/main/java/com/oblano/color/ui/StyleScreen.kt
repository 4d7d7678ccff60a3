/*
 * Compose UI for listing, creating, renaming, deleting, importing and exporting the style profiles
 * held by EditorViewModel. Local remembered state decides which dialog is open, while the view
 * model owns the profiles, the busy flag and the two pending objects that open their own dialogs.
 * Creating a profile runs in steps: the image picker fills pendingUris and opens the naming
 * dialog, and confirming calls vm.prepareStyle. The review dialog then appears whenever
 * vm.pendingStyle is non-null. Import follows a similar path: the picked document goes to
 * vm.importPortable, and a non-null vm.pendingPortable shows a merge preview until it is confirmed
 * or dismissed. StyleRow draws each list card, StyleDetails shows one profile's parameters and
 * analysis, and styleSwatch builds the card's gradient.
 */
package com.oblano.color.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.data.PortableData
import com.oblano.color.model.StyleAnalysis
import com.oblano.color.model.StyleProfile
import com.oblano.color.vm.EditorViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Upper limit on how many images the multi-picker lets the user select. The naming dialog's advice
 * of 5 to 15 photos tops out at this same value.
 */
private const val MAX_REFERENCES = 15

/**
 * Remembered locals only control which dialog is showing and hold unsaved input. Every change to
 * the stored profiles goes through a vm call.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StyleScreen(vm: EditorViewModel, onBack: () -> Unit) {
    // Holds the picked images from the picker result until the naming dialog is confirmed. Nothing
    // here clears it after confirm or cancel, so the next non-empty pick simply overwrites it.
    var pendingUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var showNaming by remember { mutableStateOf(false) }
    var draftName by remember { mutableStateOf("") }
    // These three nullable profiles each open their own dialog while non-null, and setting one
    // back to null closes it. A row's buttons only assign them.
    var pendingDelete by remember { mutableStateOf<StyleProfile?>(null) }
    var renamingProfile by remember { mutableStateOf<StyleProfile?>(null) }
    var detailsProfile by remember { mutableStateOf<StyleProfile?>(null) }
    // Seeded with the profile's current name when the rename action is tapped, so the text field
    // starts from the existing name.
    var renamedName by remember { mutableStateOf("") }
    // Keyed on vm.pendingPortable, so the checkbox resets to unchecked whenever a different bundle
    // arrives. A choice made for one import never carries over to the next.
    var replacePreference by remember(vm.pendingPortable) { mutableStateOf(false) }
    // OpenDocument returns null when the user backs out. The let then skips importPortable, so a
    // cancelled pick changes nothing.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let(vm::importPortable) }
    // CreateDocument writes JSON to a user-chosen location, with the file name suggested when the
    // launcher is fired. A null uri means cancelled, and no export runs.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri -> uri?.let(vm::exportPortable) }
    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_REFERENCES),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        pendingUris = uris
        // A default name is filled in only when the draft is blank. A name typed earlier, or
        // copied back by the review dialog's re-pick button, survives a new pick. With 3 saved
        // profiles the default suffix is 4.
        if (draftName.isBlank()) draftName = "风格 ${vm.styleProfiles.size + 1}"
        showNaming = true
    }

    MorandiBackground {
        // The Scaffold and top bar use transparent containers, so they paint no colour of their
        // own over the MorandiBackground wrapper.
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                    navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
                    title = {
                        Column {
                            Text("风格配方", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text(
                                "提取稳定配方（不复制构图/人物），本地保存",
                                color = Palette.textSecondary, fontSize = 11.sp,
                            )
                        }
                    },
                    actions = {
                        TextButton(onClick = { importLauncher.launch(arrayOf("application/json", "text/plain")) }) { Text("导入") }
                        TextButton(onClick = { exportLauncher.launch("oblano-style-profiles.json") }) { Text("导出") }
                        TextButton(onClick = { pickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Text("+ 添加") }
                    },
                )
            },
        ) { padding ->
            if (vm.styleProfiles.isEmpty()) {
                // Shown only when there are no profiles. Its add action is disabled while
                // vm.stylesBusy is set, and its lambda opens the same image-only picker as the
                // top-bar button.
                EmptyStyles(
                    enabled = !vm.stylesBusy,
                    modifier = Modifier.padding(padding),
                ) { pickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.padding(padding),
                ) {
                    // Keying items by profile id ties each row's composition to its profile across
                    // deletes and renames. Compose's lazy lists throw if two items share a key, so
                    // ids must be unique within styleProfiles.
                    items(vm.styleProfiles, key = { it.id }) { profile ->
                        StyleRow(
                            profile = profile,
                            onDetails = { detailsProfile = profile },
                            onRename = { renamingProfile = profile; renamedName = profile.name },
                            onDelete = { pendingDelete = profile },
                        )
                    }
                }
            }
        }
    }

    // Dismissing or cancelling only hides the dialog. draftName and pendingUris are kept, so the
    // next pick reopens with the same name.
    if (showNaming) {
        AlertDialog(
            onDismissRequest = { showNaming = false },
            title = { Text("保存风格配方") },
            text = {
                Column {
                    // take(24) truncates both typed and pasted input to 24 characters. A blank
                    // name is not blocked here and is passed to prepareStyle as is.
                    OutlinedTextField(draftName, { draftName = it.take(24) }, Modifier.fillMaxWidth(), singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    // The advice suffix appears only below 5 photos. For example, 3 picked shows
                    // the count plus the suggestion, while 5 or more shows just the count.
                    Text(
                        "已选 ${pendingUris.size} 张参考照片" +
                            if (pendingUris.size < 5) "，建议选 5～15 张风格一致的照片" else "",
                        color = Palette.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showNaming = false
                    vm.prepareStyle(draftName, pendingUris)
                }) { Text("分析参考") }
            },
            dismissButton = {
                TextButton(onClick = { showNaming = false }) { Text("取消") }
            },
        )
    }

    // The delete dialog calls deleteStyle with the captured profile's id and then clears
    // pendingDelete, so the dialog closes once the call returns.
    pendingDelete?.let { profile ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("删除风格？") },
            text = { Text("「${profile.name}」会被删除，已应用到照片上的调整不受影响。") },
            confirmButton = {
                TextButton(onClick = { vm.deleteStyle(profile.id); pendingDelete = null }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
        )
    }
    // The confirm button passes renamedName exactly as edited, limited to 24 characters and
    // possibly blank, together with the captured profile's id.
    renamingProfile?.let { profile ->
        AlertDialog(
            onDismissRequest = { renamingProfile = null },
            title = { Text("重命名风格") },
            text = {
                OutlinedTextField(
                    value = renamedName,
                    onValueChange = { renamedName = it.take(24) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("新名称") },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.renameStyle(profile.id, renamedName)
                    renamingProfile = null
                }) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = { renamingProfile = null }) { Text("取消") }
            },
        )
    }
    // PortableData.merge runs on every recomposition against the current profiles, only to compute
    // the counts this dialog shows. Committing the import is left to vm.confirmPortableImport, and
    // closing goes through vm.dismissPortableImport.
    vm.pendingPortable?.let { bundle ->
        val preview = PortableData.merge(bundle, vm.styleProfiles)
        AlertDialog(
            onDismissRequest = vm::dismissPortableImport,
            title = { Text("导入外接数据") },
            text = {
                Column {
                    Text(
                        "新增 ${preview.additions.size} 个风格，跳过 ${preview.skipped} 个重复项。" +
                            "同名不同内容会分别保留。",
                    )
                    Spacer(Modifier.height(12.dp))
                    // The checkbox appears only when the bundle carries retouch data. Without it,
                    // replacePreference stays at its reset value of false when passed to
                    // confirmPortableImport.
                    if (bundle.retouch != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox and the confirm and cancel buttons are disabled while
                            // stylesBusy is set. This blocks a second confirm or a dismissal
                            // during processing.
                            Checkbox(
                                checked = replacePreference,
                                onCheckedChange = { replacePreference = it },
                                enabled = !vm.stylesBusy,
                            )
                            Text("用备份中的修图强度替换本机偏好")
                        }
                    }
                    Text(
                        "不导入照片、脸部位置或蒙版，不改变当前编辑。",
                        color = Palette.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !vm.stylesBusy,
                    onClick = { vm.confirmPortableImport(replacePreference) },
                ) { Text("确认导入") }
            },
            dismissButton = {
                TextButton(enabled = !vm.stylesBusy, onClick = vm::dismissPortableImport) {
                    Text("取消")
                }
            },
        )
    }

    // The review dialog is shown while vm.pendingStyle is non-null, and its body scrolls within a
    // 380dp cap. The re-pick button first copies the pending name into draftName, so the picker
    // callback's blank check keeps it. It then calls dismissStyleCreation and relaunches the
    // picker, and both buttons are disabled while stylesBusy is set.
    vm.pendingStyle?.let { pending ->
        AlertDialog(
            onDismissRequest = vm::dismissStyleCreation,
            title = { Text("参考请语义检查") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        "「${pending.profile.name}」· ${pending.review.readableCount} 张可读参考",
                        color = Palette.textPrimary,
                    )
                    Text(pending.profile.description, color = Palette.textSecondary)
                    pending.review.warnings.forEach { warning ->
                        Text("• $warning", color = Palette.textSecondary, fontSize = 13.sp)
                    }
                    // The reassurance line appears only when the review produced no warnings.
                    // Otherwise each warning is listed as a bullet above.
                    if (pending.review.warnings.isEmpty()) {
                        Text(
                            "未发现上述明显质量问题，仍建议在独立目标照片上检查效果。",
                            color = Palette.textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    // Falls back to 0.80 when the pending profile has no analysis. toInt
                    // truncates, so 0.659 shows as 65% and the fallback shows as 80%.
                    Text(
                        "建议从 ${((pending.profile.analysis?.suggestedStrength ?: 0.80f) * 100).toInt()}% " +
                            "强度开始。暗调、高调或低反差也可能是照片本身的风格，检查提示不代表照片无效。",
                        color = Palette.textSecondary,
                        fontSize = 12.sp,
                    )
                    Text(
                        "保存会保留全部可读参考的分析结果，不会自动剔除重复或曝光异常的照片。参考图片不另存、不上传。",
                        color = Palette.textPrimary,
                        fontSize = 12.sp,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !vm.stylesBusy,
                    onClick = vm::confirmStyleCreation,
                ) { Text(if (vm.stylesBusy) "处理中…" else "保存配方") }
            },
            dismissButton = {
                TextButton(
                    enabled = !vm.stylesBusy,
                    onClick = {
                        draftName = pending.profile.name
                        vm.dismissStyleCreation()
                        pickerLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                ) { Text("重选照片") }
            },
        )
    }

    // The details dialog closes by resetting detailsProfile to null from its close button or a
    // dismiss request.
    detailsProfile?.let { profile ->
        StyleDetails(profile) { detailsProfile = null }
    }
}

/**
 * One card per profile. It only reports taps through the three callbacks, and the caller decides
 * which dialog each one opens.
 */
@Composable
internal fun StyleRow(
    profile: StyleProfile,
    onRename: () -> Unit,
    onDetails: () -> Unit,
    onDelete: () -> Unit,
) {
    // createdAt is read as epoch milliseconds, since that is what Date(Long) takes, and formatted
    // in the default locale. Remembering on createdAt avoids re-formatting on each recomposition,
    // but a locale change does not refresh it.
    val date = remember(profile.createdAt) {
        SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(profile.createdAt))
    }
    Surface(
        shape = RoundedCornerShape(18.dp), color = Palette.surface,
        border = BorderStroke(1.dp, Palette.cardBorder),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 46dp rounded tile filled with the gradient from styleSwatch.
                Box(
                    Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(styleSwatch(profile.swatch)),
                )
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        profile.name, color = Palette.textPrimary, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(2.dp))
                    // A blank description falls back to a fixed label instead of leaving an empty
                    // line.
                    Text(
                        profile.description.ifBlank { "接近中性" },
                        color = Palette.textSecondary, fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "${profile.sampleCount} 张参考 · $date",
                        color = Palette.textTertiary, fontSize = 11.sp,
                    )
                }
            }
            // This line is drawn only when the profile has an analysis. Scene entries are joined
            // in the map's iteration order, so suggestedStrength 0.7 with two scenes gives the
            // strength as 70% followed by two "label count" parts separated by " / ".
            profile.analysis?.let { analysis ->
                Spacer(Modifier.height(8.dp))
                Text(
                    "建议强度 ${(analysis.suggestedStrength * 100).toInt()}% · " +
                        analysis.sceneCounts.entries.joinToString(" / ") { (scene, count) ->
                            "${StyleAnalysis.sceneLabel(scene)} $count"
                        },
                    color = Palette.textSecondary, fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(10.dp))
            // The three text actions are packed against the end edge with 8dp gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                TextAction("配方详情", onClick = onDetails)
                TextAction("重命名", onClick = onRename)
                TextAction("删除", onClick = onDelete)
            }
        }
    }
}

/**
 * A read-only dialog. Everything shown comes from the profile passed in, and onDismiss is the only
 * way out.
 */
@Composable
private fun StyleDetails(profile: StyleProfile, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(profile.name) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(profile.description, color = Palette.textPrimary)
                Text("配方倾向（相对中性）", color = Palette.textSecondary)
                val params = profile.params
                Text(
                    buildString {
                        append("曝光 ")
                        // Locale.US keeps a dot as the decimal separator, and %+ always prints the
                        // sign. For example, 0.3 becomes +0.30 EV and -1.256 becomes -1.26 EV.
                        append("%+.2f EV".format(Locale.US, params.exposure))
                        append("\n冷暖 ")
                        append(formatSigned(params.temperature))
                        append(" · 对比 ")
                        append(formatSigned(params.contrast))
                        append("\n黑位 ")
                        append(formatSigned(params.blacks))
                        append(" · 白位 ")
                        append(formatSigned(params.whites))
                        append("\n饱和度 ")
                        append(formatSigned(params.saturation))
                    },
                    color = Palette.textPrimary,
                    fontSize = 13.sp,
                )
                val analysis = profile.analysis
                // Profiles without an analysis still show their colour parameters above. Only the
                // quality section is replaced by a note.
                if (analysis == null) {
                    Text(
                        "此风格未保存参考质量记录，原有颜色配方仍可使用。",
                        color = Palette.textSecondary,
                        fontSize = 12.sp,
                    )
                } else {
                    // The lower bounds are inclusive. So 0.75 maps to the top label, 0.6 to the
                    // middle one, and 0.49 to the last.
                    val consistency = when {
                        analysis.confidence >= 0.75f -> "较高"
                        analysis.confidence >= 0.50f -> "中等"
                        else -> "有限"
                    }
                    Text("参考一致性：$consistency", color = Palette.textPrimary)
                    Text(
                        "适用场景参考：${analysis.sceneCounts.keys.joinToString(" / ") { StyleAnalysis.sceneLabel(it) }}",
                        color = Palette.textSecondary,
                        fontSize = 12.sp,
                    )
                    val dominant = analysis.dominantScene
                    // With more than one group, every group is listed with its count and
                    // description, followed by a note that the recipe blends all references. With
                    // at most one group, only a non-null dominantScene is shown, so a single group
                    // with no dominant scene adds no line here.
                    if (analysis.groups.size > 1) {
                        Text("参考集中包含不同场景：", color = Palette.textPrimary, fontSize = 12.sp)
                        analysis.groups.forEach { group ->
                            Text(
                                "• ${StyleAnalysis.sceneLabel(group.scene)} ${group.count} 张 · ${group.description}",
                                color = Palette.textSecondary,
                                fontSize = 12.sp,
                            )
                        }
                        Text(
                            "当前配方是全部参考的综合结果；可缩减参考集分别保存更明确的风格。",
                            color = Palette.textSecondary,
                            fontSize = 12.sp,
                        )
                    } else if (dominant != null) {
                        Text(
                            "主场景：${StyleAnalysis.sceneLabel(dominant)}",
                            color = Palette.textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    // The strength is truncated to a whole percent, the same way as the card and
                    // the review dialog.
                    Text(
                        "建议从 ${(analysis.suggestedStrength * 100).toInt()}% 开始，" +
                            "检查肤色、暗部和高光后再加大。",
                        color = Palette.textSecondary,
                        fontSize = 12.sp,
                    )
                    // Saved warnings are listed as bullets after the strength advice. An empty
                    // list adds nothing.
                    analysis.warnings.forEach { warning ->
                        Text("• $warning", color = Palette.textSecondary, fontSize = 12.sp)
                    }
                    Text(
                        "参考一致性为本机统计启发值，不是模型准确率或摄影师风格识别概率。",
                        color = Palette.textSecondary,
                        fontSize = 11.sp,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

// Gradient from the swatch colour to a tint 45% closer to white.
fun styleSwatch(swatch: Int): Brush {
    // Color(Int) unpacks the swatch as a packed ARGB value.
    val base = Color(swatch)
    // Each channel moves 45% of its remaining distance toward 1, so a red of 0.2 becomes 0.2 + 0.8
    // × 0.45 = 0.56. The three-channel constructor sets alpha to 1, so the light end is always
    // opaque.
    val light = Color(
        (base.red + (1f - base.red) * 0.45f),
        (base.green + (1f - base.green) * 0.45f),
        (base.blue + (1f - base.blue) * 0.45f),
    )
    // With no explicit offsets, linearGradient runs across the whole drawn area from its top-left
    // corner toward its bottom-right.
    return Brush.linearGradient(listOf(base, light))
}
