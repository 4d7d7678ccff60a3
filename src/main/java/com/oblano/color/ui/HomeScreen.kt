/*
 * Builds the home screen as a vertical scroll holding a header, an optional announcement banner,
 * the hero, a status message, two AI cards, a strip of recent drafts, four service tiles and a
 * footer, with a bottom bar laid over it in portrait. It reads message, draftList, styleProfiles
 * and storageBusy from EditorViewModel, and every action leaves through a callback parameter, so
 * the screen keeps no navigation state of its own. The bottom bar writes its measured height into
 * remembered state, and the scroll column pads its bottom by that height. RecentDraftItem draws
 * one draft card through HomeRecentDraftCard.
 */
package com.oblano.color.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.data.Draft
import com.oblano.color.media.GlobalAnnouncement
import com.oblano.color.vm.EditorViewModel

// Home screen: header, announcements, the AI cards, recent drafts and the service tiles,
// plus a bottom bar shown in portrait.
@Composable
internal fun HomeScreen(
    model: EditorViewModel,
    mode: ThemeMode,
    onThemeMode: (ThemeMode) -> Unit,
    announcements: List<GlobalAnnouncement>,
    unreadSupportCount: Int,
    onOpenAnnouncement: (GlobalAnnouncement) -> Unit,
    onDismissAnnouncement: (GlobalAnnouncement) -> Unit,
    onPickImage: () -> Unit,
    onOpenStyles: () -> Unit,
    onManageDrafts: () -> Unit,
    onManageStorage: () -> Unit,
    onOpenAiChat: () -> Unit,
    onOpenAiImage: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDraft: (Draft) -> Unit,
) {
    // Orientation comes from the configuration's dp size, and only width strictly greater than
    // height counts as landscape, so a square screen is treated as portrait and gets the bottom
    // bar.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    val isLandscape = screenWidthDp > screenHeightDp
    val density = LocalDensity.current
    // Height of the bottom bar in pixels, written by onSizeChanged on the bar's Box. It starts at
    // 0, so the first frame has no bottom padding; once the bar is measured, recomposition applies
    // it.
    var bottomBarHeight by remember { mutableStateOf(0) }
    // The pixel height becomes dp through the current density, for example 210 px at density 3
    // gives 70.dp. In landscape no bar is drawn, so nothing is reserved.
    val bottomPadding = if (isLandscape) 0.dp else with(density) { bottomBarHeight.toDp() }
    // The theme button cycles MIST_BLUE to DARK to LIGHT and back to MIST_BLUE; the else branch
    // catches LIGHT and any other mode and sends it to MIST_BLUE.
    val nextMode = when (mode) {
        ThemeMode.MIST_BLUE -> ThemeMode.DARK
        ThemeMode.DARK -> ThemeMode.LIGHT
        else -> ThemeMode.MIST_BLUE
    }
    // The icon shows the mode in use now, not the mode a tap will switch to.
    val themeIcon = when (mode) {
        ThemeMode.MIST_BLUE -> "mist"
        ThemeMode.DARK -> "moon"
        else -> "sun"
    }

    MorandiBackground {
        Box(modifier = Modifier.fillMaxSize()) {
            // Modifier order matters here. The bottom padding sits outside verticalScroll, so the
            // visible area itself shrinks above the bar. statusBarsPadding, also before the
            // scroll, keeps the content fixed below the status bar. The horizontal and top/bottom
            // padding come after the scroll and so move with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = bottomPadding)
                    .statusBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 头部栏
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted column takes all the space the two buttons leave, which pushes
                    // the buttons to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("OblaNo", color = Palette.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.6).sp)
                        Spacer(Modifier.height(2.dp))
                        Text("光学暗房调色 · 人像塑形 · AI 陪伴与生图", color = Palette.textSecondary, fontSize = 12.sp)
                    }
                    // A tap only reports nextMode upward, and mode is a parameter, so the icon
                    // changes only when the caller passes the new mode back in.
                    MorandiIconButton(themeIcon, { onThemeMode(nextMode) })
                    Spacer(Modifier.width(8.dp))
                    // The settings button carries the unread support count as its badge, the same
                    // count that turns the support tile red further down.
                    MorandiIconButton("sliders", onOpenSettings, badgeCount = unreadSupportCount)
                }

                // The spacer sits inside the check so that no empty gap appears when there are no
                // announcements.
                if (announcements.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    GlobalAnnouncementBanner(
                        announcements = announcements,
                        onOpenDetail = onOpenAnnouncement,
                        onDismiss = onDismissAnnouncement,
                    )
                }

                Spacer(Modifier.height(18.dp))

                // 顶部英雄区 CTA
                HomeHero(onClick = onPickImage)
                // The view model's message shows below the hero only while it is non-null.
                model.message?.let {
                    Text(it, modifier = Modifier.padding(top = 10.dp), color = Palette.accent, fontSize = 12.sp)
                }

                // The row is sized to its tallest child's intrinsic height and each card fills that
                // height, so the two cards always end at the same line.
                Spacer(Modifier.height(14.dp))

                // 首页双重 AI 辅助快捷栏 (错落高阶排版) - 等宽拉伸对齐
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // 突出的 AI 聊天陪伴大卡片
                    HomeAiBentoCard(
                        title = "AI 情感树洞",
                        subtitle = "唯一默认伴侣 · 支持自由新建与聊天记录克隆",
                        tagText = "陪伴对话",
                        icon = "chat",
                        tint = Palette.lilac,
                        streamerStartAngle = 45f,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        onClick = onOpenAiChat,
                    )
                    // AI 生图卡片
                    HomeAiBentoCard(
                        title = "AI 视觉生图",
                        subtitle = "意境文字与参考图生图 · 成片一键送入暗房",
                        tagText = "灵感画室",
                        icon = "palette",
                        tint = Palette.accent,
                        streamerStartAngle = 195f,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        onClick = onOpenAiImage,
                    )
                }

                // The whole recent-drafts section, title and spacing included, is left out when
                // draftList is empty.
                if (model.draftList.isNotEmpty()) {
                    Spacer(Modifier.height(20.dp))
                    MorandiSectionTitle(
                        title = "最近暗房作品",
                        rightText = "全部 (${model.draftList.size})",
                        onRightClick = onManageDrafts,
                    )
                    Spacer(Modifier.height(10.dp))
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Only the first eight drafts in draftList order appear here; the title's
                        // count and the "全部" link still refer to the full list.
                        val recentDrafts = model.draftList.take(8)
                        // Items are keyed by imagePath so that state stays with its draft when the
                        // list changes. LazyRow requires keys to be unique, so two drafts with the
                        // same imagePath in the first eight would fail.
                        items(
                            count = recentDrafts.size,
                            key = { recentDrafts[it].imagePath },
                            contentType = { "recent_draft" },
                        ) { index ->
                            RecentDraftItem(
                                drafts = recentDrafts,
                                index = index,
                                onOpenDraft = onOpenDraft,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(18.dp))

                // 项目与配方中心快捷分组
                MorandiSectionTitle(title = "配方与服务中心")
                Spacer(Modifier.height(10.dp))

                // 海棠粉 + 薄荷绿 双卡片排一行
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each subtitle is picked from live model data, here whether any style
                    // profiles exist and how many.
                    HomeCompactTile(
                        title = "我的风格",
                        subtitle = if (model.styleProfiles.isEmpty()) "参考图学习" else "已存 ${model.styleProfiles.size} 个",
                        icon = "home_style",
                        color = Palette.blush,
                        variant = 2,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        onClick = onOpenStyles,
                    )
                    HomeCompactTile(
                        title = "暗房草稿",
                        subtitle = if (model.draftList.isEmpty()) "暂无作品" else "共 ${model.draftList.size} 份",
                        icon = "home_drafts",
                        color = Palette.mint,
                        variant = 2,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        onClick = onManageDrafts,
                    )
                }

                Spacer(Modifier.height(10.dp))

                // 淡蓝 + 淡紫 双卡片排一行
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // While unread support messages exist, the subtitle reports their number and
                    // the tile turns a fixed red instead of lilac.
                    HomeCompactTile(
                        title = "反馈与兑换码",
                        subtitle = if (unreadSupportCount > 0) "收到 $unreadSupportCount 条开发者新消息" else "截图报修 · 领取权益",
                        icon = "gift",
                        color = if (unreadSupportCount > 0) Color(0xFFFF3B30) else Palette.lilac,
                        variant = 3,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        onClick = onOpenSupport,
                    )
                    // The subtitle follows storageBusy, so it changes while a storage task is
                    // running.
                    HomeCompactTile(
                        title = "存储与清理",
                        subtitle = if (model.storageBusy) "正在整理…" else "本地空间管理",
                        icon = "home_storage",
                        color = Palette.sky,
                        variant = 3,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        onClick = onManageStorage,
                    )
                }

                Spacer(Modifier.height(22.dp))

                // 底部免责小声明
                Text(
                    text = "OBLANO STUDIO · 照片与密钥 100% 本机加密处理",
                    modifier = Modifier.fillMaxWidth(),
                    color = Palette.textTertiary,
                    fontSize = 10.5.sp,
                    letterSpacing = 0.4.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // 仅在竖屏时显示首页底部导航栏 (手机全局 Tab)
            if (!isLandscape) {
                // onSizeChanged comes before navigationBarsPadding and the 10.dp padding, so the
                // measured height includes the navigation bar inset and that padding, which is the
                // full strip the overlay covers. The content column reserves exactly that space.
                Box(modifier = Modifier.align(Alignment.BottomCenter).onSizeChanged { bottomBarHeight = it.height }.navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp)) {
                    // Index 0 marks this tab as the current one, so its home action does nothing;
                    // the other actions reuse the screen's callbacks.
                    MorandiBottomBar(
                        selectedIndex = 0,
                        onHome = { /* 已在首页 */ },
                        onChat = onOpenAiChat,
                        onGen = onOpenAiImage,
                        onSettings = onOpenSettings,
                        chatLabel = "树洞",
                        chatIcon = "chat",
                        genLabel = "生图",
                        genIcon = "palette",
                    )
                }
            }
        }
    }
}

/**
 * Draws one draft card from the list and the item's index (HomeRecentDraftCard); tapping it opens
 * that draft.
 */
@Composable
private fun RecentDraftItem(drafts: List<Draft>, index: Int, onOpenDraft: (Draft) -> Unit) {
    val draft = drafts[index]
    HomeRecentDraftCard(draft) { onOpenDraft(draft) }
}
