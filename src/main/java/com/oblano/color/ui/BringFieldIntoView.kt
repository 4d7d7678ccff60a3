/*
 * A suspend helper, so it must run inside a coroutine; if the calling scope is cancelled during
 * the wait, no scroll is requested.
 */
package com.oblano.color.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.delay

// 字段聚焦后的补救滚动：先等待 200ms 让键盘动画推进，再把字段的目标区域滚入可见区。
// 目标区域在等待结束后才计算，以便取到字段的最新尺寸。
@OptIn(ExperimentalFoundationApi::class)
suspend fun bringFieldIntoView(
    requester: BringIntoViewRequester,
    targetRect: () -> Rect,
) {
    delay(200)
    requester.bringIntoView(targetRect())
}
