package com.oblano.color.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.media.SupportClient
import com.oblano.color.vm.SupportViewModel

/** One-tap starters for the feedback text. */
private val FEEDBACK_PRESETS = listOf(
    FeedbackQuickPreset("bug", "info", "问题反馈", "BUG", "遇到的问题：\n操作步骤：\n期望结果："),
    FeedbackQuickPreset("idea", "sparkle", "功能建议", "建议", "希望增加的功能："),
    FeedbackQuickPreset("code", "gift", "申请兑换码", "权益", "申请内测 / 活动兑换码，用途："),
)

private fun decodeDataUrl(url: String): ImageBitmap? = runCatching {
    val bytes = Base64.decode(url.substringAfter(","), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()

/**
 * Help & feedback: the thread with the developer (admin replies, a code in a reply opens redemption),
 * feedback with up to 3 screenshots, refresh and clearing the local thread.
 */
@Composable
fun SupportScreen(vm: SupportViewModel, onBack: () -> Unit) {
    // null: no redemption dialog; "" opens it empty, a code opens it filled in.
    val redeemCodeToOpen = remember { mutableStateOf<String?>(null) }
    var text by rememberSaveable { mutableStateOf("") }
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { vm.attachImages(it) }
    val onCode = remember { RedeemCodeSelected(redeemCodeToOpen) }
    val removeImage = remember(vm) { RemovePendingImage(vm) }
    val context = LocalContext.current
    // Re-read when the redemption dialog closes, so a code just claimed shows in the header.
    val claimed = remember(redeemCodeToOpen.value) { loadClaimedRedemptionTitle(context) }
    val actionRow = remember(vm) { SupportScreenActionRow(vm, redeemCodeToOpen) }
    // The thread is read again each time the screen is shown; refresh() also marks replies read.
    LaunchedEffect(vm) { vm.refresh() }
    MorandiBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            MorandiPageHeader(
                "反馈与兑换码", claimed?.let { "已领取：$it" } ?: "问题直达开发者 · 回复与兑换码会显示在这里", onBack,
                Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                actions = { actionRow() },
            )
            vm.status?.let { message ->
                Surface(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp), shape = RoundedCornerShape(14.dp),
                    color = Palette.surfaceRaised, border = BorderStroke(1.dp, Palette.cardBorder), content = { PendingMessageRow(message, vm)() })
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (vm.messages.isEmpty()) {
                    item { Text("还没有会话。写下遇到的问题或建议，开发者会在这里回复。", color = Palette.textSecondary, fontSize = 12.sp) }
                }
                items(vm.messages, key = { it.id }) { msg ->
                    val mine = msg.role == "user"
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                        Text(if (mine) "我" else "开发者", color = Palette.textTertiary, fontSize = 10.sp)
                        Surface(shape = RoundedCornerShape(14.dp), color = if (mine) Palette.accent.copy(alpha = 0.16f) else Palette.surface,
                            border = BorderStroke(1.dp, Palette.cardBorder), content = { MessageContent(msg.text)() })
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            msg.images.forEach { url ->
                                val picture = remember(url) { decodeDataUrl(url) }
                                if (picture != null) Image(picture, "截图", Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
                            }
                        }
                        if (!mine) SupportClient.extractRedemptionCodes(msg.text).forEach { code ->
                            TextAction("使用兑换码 $code", emphasized = true) { onCode(code) }
                        }
                    }
                }
            }
            Column(Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FEEDBACK_PRESETS.forEach { p -> MorandiChoicePill("${p.label} · ${p.badge}", text == p.template, { text = p.template }) }
                }
                if (vm.pendingImages.isNotEmpty()) {
                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        vm.pendingImages.forEachIndexed { i, url ->
                            Box(Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)).clickable { removeImage(i) }) {
                                val picture = remember(url) { decodeDataUrl(url) }
                                if (picture != null) Image(picture, "待发送截图", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                Text("×", Modifier.align(Alignment.TopEnd).padding(horizontal = 4.dp), color = Palette.textPrimary)
                            }
                        }
                    }
                }
                OutlinedTextField(
                    value = text, onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp, max = 160.dp).padding(top = 6.dp),
                    placeholder = { Text("描述问题或建议（可附 3 张截图）", color = Palette.textTertiary) },
                    shape = RoundedCornerShape(16.dp),
                )
                Text(vm.deviceSummary(), color = Palette.textTertiary, fontSize = 10.sp, modifier = Modifier.padding(vertical = 4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextAction(if (vm.imageBusy) "处理中…" else "添加截图 ${vm.pendingImages.size}/3", enabled = !vm.imageBusy && vm.pendingImages.size < 3) {
                        pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    TextAction("清除本地会话", enabled = !vm.busy, onClick = remember(vm) { ClearLocalAction(vm) })
                    Box(Modifier.weight(1f))
                    MorandiPrimaryButton(if (vm.busy) "发送中…" else "发送", { vm.send(text) { text = "" } },
                        enabled = !vm.busy && !vm.imageBusy && (text.isNotBlank() || vm.pendingImages.isNotEmpty()))
                }
            }
        }
    }
    redeemCodeToOpen.value?.let { code -> RedemptionDialog(initialCode = code, onDismiss = { redeemCodeToOpen.value = null }) }
}
