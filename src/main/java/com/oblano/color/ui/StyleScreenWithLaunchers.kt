/*
 * Renders the personal-style library screen: a header with the profile count, an import/export
 * strip, the view model's message, a busy notice, then either an empty-state explanation or a
 * scrolling card list, and a create button pinned at the bottom. Data flows one way from
 * EditorViewModel (styleProfiles, stylesBusy, message) into the layout. User actions either set
 * locally remembered selection state or fire one of the three activity-result launchers, so any
 * picked or created document comes back wherever those launchers were registered, not here. The
 * stylesBusy flag disables create, import and export together.
 */
package com.oblano.color.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.model.StyleProfile
import com.oblano.color.vm.EditorViewModel

/**
 * The launchers arrive as parameters and are only launched here; this function never receives
 * their results.
 */
@Composable
internal fun StyleScreen(
    vm: EditorViewModel,
    onBack: () -> Unit,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    importPortable: ManagedActivityResultLauncher<Array<String>, Uri?>,
    exportPortable: ManagedActivityResultLauncher<String, Uri?>,
) {
    // Each selection survives recomposition but resets if the screen leaves composition; null
    // means no profile is chosen for that action. renaming and renamedName are set together when
    // the edit action is tapped.
    var renaming by remember { mutableStateOf<StyleProfile?>(null) }
    var renamedName by remember { mutableStateOf("") }
    var details by remember { mutableStateOf<StyleProfile?>(null) }
    var pendingDelete by remember { mutableStateOf<StyleProfile?>(null) }
    // Cleared just before every picker launch, so each new creation starts with an empty name.
    var draftName by remember { mutableStateOf("") }
    // The header count and the empty check use this read, while the list reads vm.styleProfiles
    // directly.
    val profiles = vm.styleProfiles
    val busy = vm.stylesBusy

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Spacer(Modifier.height(10.dp))
        MorandiPageHeader("我的风格", "${profiles.size} 个 · 全部在手机本地分析", onBack, modifier = Modifier.padding(horizontal = 20.dp))
        Spacer(Modifier.height(8.dp))
        // 风格库导入/导出
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            shape = RoundedCornerShape(22.dp),
            color = Palette.surface,
            shadowElevation = 4.dp,
            border = BorderStroke(1.dp, Palette.cardBorder),
        ) { StyleImportExportContent(vm, importPortable, exportPortable) }
        Spacer(Modifier.height(8.dp))
        // Shown only while the view model holds a non-null message.
        vm.message?.let {
            Text(it, modifier = Modifier.padding(horizontal = 24.dp, vertical = 2.dp), color = Palette.accent, fontSize = 12.sp)
        }

        if (busy) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("正在处理个人风格…", color = Palette.accent, fontSize = 13.sp)
                Spacer(Modifier.width(8.dp))
                Text("请稍候", color = Palette.textTertiary, fontSize = 11.sp)
            }
        }

        // The placeholder appears only when nothing is saved and nothing is running. With zero
        // profiles while busy, the else branch runs and shows an empty list, so only the busy row
        // is visible, not the explanation.
        if (profiles.isEmpty() && !busy) {
            // weight(1f) takes the leftover height so the create button stays at the bottom in
            // both branches.
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("还没有保存的风格", color = Palette.textPrimary, fontSize = 16.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    "选 5～15 张你喜欢的照片，应用会统计它们的白平衡、明暗分布、对比度与分色饱和度，生成一套可重复使用的调色配方。参考图只在手机里读取，不上传。",
                    color = Palette.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 21.sp,
                )
            }
        } else {
            // Also weighted to fill the space between the header area and the button; the list
            // scrolls inside it.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by id keeps each card's identity when profiles are added or removed; two
                // profiles with the same id would make LazyColumn throw.
                items(vm.styleProfiles, key = { it.id }) { profile ->
                    Surface(shape = RoundedCornerShape(18.dp), color = Palette.surface, shadowElevation = 4.dp, border = BorderStroke(1.dp, Palette.cardBorder)) {
                        Column(Modifier.fillMaxWidth().padding(14.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(modifier = Modifier.size(38.dp).clip(CircleShape).background(Palette.surfaceHigh), contentAlignment = Alignment.Center) {
                                    Text("风", color = Palette.accent, fontSize = 15.sp)
                                }
                                Spacer(Modifier.width(10.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(profile.name, color = Palette.textPrimary, fontSize = 14.sp)
                                    // Limited to one line so long descriptions keep every card the
                                    // same height.
                                    Text(profile.description, color = Palette.textSecondary, fontSize = 11.sp, maxLines = 1)
                                }
                                // Records the target and pre-fills the editable name with the
                                // current name in one tap.
                                Text("修改", color = Palette.accent, fontSize = 12.sp, modifier = Modifier.clickable { renaming = profile; renamedName = profile.name })
                            }
                            Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                                Text("· 查看详情", color = Palette.textSecondary, fontSize = 11.sp, modifier = Modifier.clickable { details = profile })
                                // Only records the profile awaiting deletion; nothing is removed
                                // by this tap.
                                Text("· 删除", color = Palette.danger, fontSize = 11.sp, modifier = Modifier.clickable { pendingDelete = profile })
                            }
                        }
                    }
                }
            }
        }

        // While busy the label changes and the button is disabled, so a second analysis cannot
        // start. The picker request allows images only, and the launcher's List<Uri> result type
        // lets several photos come back at once.
        MorandiPrimaryButton(text = if (busy) "正在分析…" else "从参考照片创建", onClick = {
            draftName = ""
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }, modifier = Modifier.padding(horizontal = 20.dp), enabled = !busy)
        Spacer(Modifier.height(18.dp))
    }
}

/** The import/export strip: both go through the caller's document launchers. */
@Composable
private fun StyleImportExportContent(
    vm: EditorViewModel,
    importPortable: ManagedActivityResultLauncher<Array<String>, Uri?>,
    exportPortable: ManagedActivityResultLauncher<String, Uri?>,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("风格库与修图偏好", modifier = Modifier.weight(1f), color = Palette.textPrimary, fontSize = 13.sp)
        // Offers JSON or plain-text documents for import; disabled during style work like the
        // create button.
        TextAction("导入", enabled = !vm.stylesBusy) { importPortable.launch(arrayOf("application/json", "text/plain")) }
        Spacer(Modifier.width(12.dp))
        // Passes a default file name as the launcher's input; where the export is written is
        // decided by the document the user creates.
        TextAction("导出", enabled = !vm.stylesBusy) { exportPortable.launch("oblano-style-profiles.json") }
    }
}
