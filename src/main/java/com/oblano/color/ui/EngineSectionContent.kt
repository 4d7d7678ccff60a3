/*
 * Renders the engine-and-entitlements card: a title, an AI service row, a divider drawn as a
 * one-dp box, and a redeem row. Neither row acts on its own. The AI row hands control to onOpenAi,
 * and the redeem row only flips the shared redeemState flag for the caller to observe.
 */
package com.oblano.color.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 核心引擎与权益卡片内容。 */
@Composable
internal fun ColumnScope.EngineSectionContent(
    aiConfigured: Boolean,
    onOpenAi: () -> Unit,
    redeemState: MutableState<Boolean>,
) {
    MorandiSectionTitle("核心引擎与权益")
    Spacer(Modifier.height(6.dp))
    // The status text and the on flag both come from aiConfigured, so the label and the indicator
    // always agree.
    MorandiSettingsRow(
        title = "AI 模型服务", subtitle = "配置对话调色与视觉生图接口参数及密钥",
        iconKey = "model", iconTint = Palette.lilac,
        status = if (aiConfigured) "已就绪" else "待配置",
        on = aiConfigured,
        onClick = onOpenAi,
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Palette.divider),
    )
    // A tap only sets redeemState to true. Resetting it to false is left to whatever code observes
    // that state.
    MorandiSettingsRow(
        title = "兑换码中心", subtitle = "输入 24 位专属活动兑换码，激活内测或活动权益",
        iconKey = "gift", iconTint = Palette.accent,
        onClick = { redeemState.value = true },
    )
}
