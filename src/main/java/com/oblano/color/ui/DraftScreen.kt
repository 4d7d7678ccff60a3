/*
 * Renders a screen listing saved editing drafts as a two-column grid of cards. Each card shows a
 * thumbnail, the last update time and a summary of the adjustments the draft holds. DraftScreen
 * reads draftList, message, busy and draftsBusy from the EditorViewModel and sends refresh and
 * delete through it, while opening a draft is handed back to the caller through onOpen. Deleting
 * takes two steps: a card's delete action only records the draft in local state, and the
 * confirmation dialog is what calls vm.deleteDraft. DraftRow takes thumbnails from DraftThumbnails
 * first and only builds one through ImageStore on the IO dispatcher when that cache misses.
 */
package com.oblano.color.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.data.Draft
import com.oblano.color.data.ImageStore
import com.oblano.color.vm.EditorViewModel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 「最近草稿」独立页面。
 */
@Composable
fun DraftScreen(vm: EditorViewModel, onBack: () -> Unit, onOpen: (Draft) -> Unit) {
    // Holds the draft waiting for delete confirmation, and null means no dialog is shown. Because
    // this uses remember rather than rememberSaveable, an open confirmation is dropped if the
    // activity is recreated.
    var pendingDelete by remember { mutableStateOf<Draft?>(null) }

    MorandiBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(10.dp))
            MorandiPageHeader(
                title = "最近草稿",
                subtitle = "每张照片独立保存调色、蒙版与修补笔迹",
                onBack = onBack,
                actions = { MorandiIconButton("⟳", { vm.refreshDraft() }) },
            )
            Spacer(Modifier.height(14.dp))

            // A non-null view-model message appears above the list, and nothing is drawn when it
            // is null.
            vm.message?.let {
                Text(
                    it,
                    color = Palette.accent,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // With no drafts, a guidance card with a way back replaces the grid entirely.
            if (vm.draftList.isEmpty()) {
                MorandiCard(Modifier.fillMaxWidth()) {
                    Text(
                        "还没有草稿",
                        color = Palette.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(5.dp))
                    Text(
                        "返回首页导入一张照片，调色进度会自动保存。",
                        color = Palette.textSecondary,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    MorandiSecondaryButton(
                        "返回首页",
                        onBack,
                        Modifier.fillMaxWidth(),
                    )
                }
            } else {
                // weight(1f) gives the grid only the height left below the header and message, so
                // it scrolls inside that space.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    // Keying by imagePath keeps each card's remembered thumbnail tied to its own
                    // draft when the list reorders or shrinks. Lazy grid keys must be unique, so
                    // two drafts with the same imagePath would throw. Cards are disabled while
                    // either draftsBusy or busy is true.
                    items(
                        vm.draftList,
                        key = { it.imagePath },
                        contentType = { "draft_card" },
                    ) { draft ->
                        DraftRow(
                            draft,
                            enabled = !vm.draftsBusy && !vm.busy,
                            onClick = { onOpen(draft) },
                            onDelete = { pendingDelete = draft },
                        )
                    }
                }
            }

        }
    }

    // Dismissing or cancelling only clears pendingDelete. Confirming deletes the draft captured
    // here and then clears the state, which closes the dialog.
    pendingDelete?.let { draft ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("删除草稿？") },
            text = { Text("仅删除路径、参数、修补历史与缓存；原片不会删除，也不可恢复。") },
            confirmButton = {
                TextButton({ vm.deleteDraft(draft); pendingDelete = null }) {
                    Text("删除", color = Palette.danger)
                }
            },
            dismissButton = { TextButton({ pendingDelete = null }) { Text("取消") } },
        )
    }
}

@Composable
private fun DraftRow(draft: Draft, enabled: Boolean, onClick: () -> Unit, onDelete: () -> Unit) {
    val context = LocalContext.current
    // Keyed on imagePath, so a card reused for another draft reads the cache again instead of
    // keeping the previous bitmap. Reading the cache synchronously lets cached thumbnails show on
    // the first frame.
    var thumbnail by remember(draft.imagePath) {
        mutableStateOf<ImageBitmap?>(DraftThumbnails.getImageBitmap(draft.imagePath))
    }
    // 缓存中没有缩略图时，在 IO 线程生成并写入缓存
    LaunchedEffect(draft.imagePath) {
        // Generation runs only on a cache miss. The effect restarts only when imagePath changes.
        if (thumbnail == null) {
            thumbnail = withContext(Dispatchers.IO) {
                // Builds a thumbnail from the image file, with 256 as the size argument, and
                // stores it in the cache if one was produced. The value returned is then whatever
                // the cache holds, so a failed build leaves the card on its no-preview text.
                ImageStore(context).thumbnail(File(draft.imagePath), 256)?.let { DraftThumbnails.put(draft.imagePath, it) }
                DraftThumbnails.getImageBitmap(draft.imagePath)
            }
        }
    }
    // Formatting runs again only when updatedAt changes. It shows month-day and hour:minute in the
    // device's default locale and time zone.
    val updated = remember(draft.updatedAt) {
        SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(draft.updatedAt))
    }
    // The tags are rebuilt only when params changes. Each tag marks a part that differs from
    // neutral. For example, two masks plus a LUT, with everything else neutral, gives the list
    // "2蒙版", "LUT".
    val editTags = remember(draft.params) {
        buildList {
            if (!draft.params.isToneNeutral) add("影调")
            if (!draft.params.curves.isIdentity) add("曲线")
            if (!draft.params.isHslNeutral) add("HSL")
            if (draft.params.masks.isNotEmpty()) add("${draft.params.masks.size}蒙版")
            if (!draft.params.retouch.isNeutral) add("人像")
            if (draft.params.repairs.isNotEmpty()) add("${draft.params.repairs.size}修补")
            if (draft.params.lut != null) add("LUT")
        }
    }
    // An empty tag list becomes the "unmodified" caption. Otherwise the tags are joined with dots,
    // so the example above reads "2蒙版 · LUT".
    val subtitle = if (editTags.isEmpty()) "原图草稿 · 未修改" else editTags.joinToString(" · ")
    // The clip comes before clickable so the press ripple stays inside the rounded corners. The
    // whole card opens the draft when enabled.
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = Palette.surface,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, Palette.cardBorder),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .clickable(enabled = enabled, onClick = onClick),
    ) {
        Column {
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.15f)
                    .background(Palette.surfaceSunken),
                contentAlignment = Alignment.Center,
            ) {
                // Image returns Unit, so the let result is non-null whenever a thumbnail exists.
                // The placeholder text therefore appears only when thumbnail is null.
                thumbnail?.let { image ->
                    Image(
                        bitmap = image,
                        contentDescription = "草稿原图缩略图",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } ?: Text("无法预览", color = Palette.textTertiary, fontSize = 11.sp)
                // A transparent-to-dark strip along the bottom edge keeps the white route label
                // readable over light photos.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .align(Alignment.BottomCenter)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.65f)))),
                )
                // The label prefers the assisted preset name, then the assisted style name, and
                // falls back to the manual-adjustment text when neither exists.
                val routeName = draft.assisted?.preset?.name ?: draft.assisted?.style?.name ?: "手动调色"
                Text(
                    routeName,
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 10.dp, vertical = 7.dp),
                )
            }
            Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                Text(updated, color = Palette.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = Palette.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("继续编辑 ›", color = Palette.accent, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    // The delete text has its own clickable, which takes the tap, so the card's
                    // open action does not also run. It is disabled under the same busy conditions
                    // as the card.
                    Text(
                        "删除",
                        color = Palette.danger,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable(enabled = enabled, onClick = onDelete)
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                    )
                }
            }
        }
    }
}
