package com.oblano.color.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 마스킹 도구 상태(마스킹 브러시 도구 UI + 피부 보정 소도구)
class MaskTools {
    /**
     * Every field is independent Compose state: assigning one recomposes its readers, and nothing
     * here ties drawing, erasing or movingBrush to each other.
     */
    var showFaceGuides by mutableStateOf(true)     // 얼굴 가이드 표시
    var drawing by mutableStateOf(true)            // 그리기 모드
    var showOverlay by mutableStateOf(true)        // 마스킹 영역 오버레이 표시
    var erasing by mutableStateOf(false)           // 지우개 사용 중 여부
    var movingBrush by mutableStateOf(false)       // 브러시 이동 모드
    var radius by mutableStateOf(0.08f)            // 브러시 반경
    var samplingColor by mutableStateOf(false)     // 스포이드 상태
    // 피부 보정 소도구 탭 인덱스
    var retouchSubTab by mutableStateOf(0)
    var liquifyRadius by mutableStateOf(0.09f)     // 리퀴파이 영향 반경
    // 리라이트 드래그 중 여부
    var draggingRelight by mutableStateOf(false)
}
