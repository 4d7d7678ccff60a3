package com.oblano.color.ui

import androidx.compose.ui.graphics.Color

// 꽃 한 송이 스펙
private data class PorcelainFlowerSpec(
    val baseXFrac: Float,        // 뿌리 x위치(프레임 비율)
    val tipXFrac: Float,         // 꽃대 끝(탑) x위치
    val tipYFrac: Float,         // 꽃대 끝(탑) y위치
    val swayMult: Float,         // 이 꽃의 바람 흔들림 배율
    val phaseRad: Float,         // 이 꽃의 애니메이션 위상
    val petalBase: Color,        // 꽃잎 하단색
    val petalMid: Color,         // 꽃잎 중앙색
    val petalTip: Color,         // 꽃잎 끝색
    val stamenColor: Color,      // 수술 색상
    val bloomRadiusDp: Float,    // 꽃 반경
    val petalCount: Int,         // 꽃잎 수
)
