package com.oblano.color.ui

// 유성 슬롯: 각각 모션 궤적의 오프셋과 모양이 다름
private data class MeteorSlot(
    val perpOffsetFrac: Float,      // 모션 중심선과의 수직 오프셋(프레임 비율)
    val maxTailDp: Float,           // 이 슬롯의 꼬리 최대 길이
    val headRadiusDp: Float,        // 머리 크기
    val orderIndex: Int,            // 도착 순서
    val colorIndex: Int,            // 색상 인덱스
)
