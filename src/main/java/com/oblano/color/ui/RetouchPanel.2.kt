/*
 * Builds the Compose controls for retouching faces, with one scrolling action row to detect, add
 * or pick a face, a switch for the guide overlay, and then, for the selected face, preset buttons
 * and sliders. Every edit goes through EditorViewModel. Presets and reset call updateSelectedFace
 * with recordHistory set and a copy transform, while each slider helper gets a lambda that copies
 * BeautySettings or the face region with one new value. Which slider groups appear depends on the
 * landmarks the selected face's region reports. The guide switch state lives in MaskTools, not in
 * the model.
 */
package com.oblano.color.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.model.BeautySettings
import com.oblano.color.model.FaceRegion
import com.oblano.color.model.FaceRetouch
import com.oblano.color.vm.EditorViewModel

// Face retouch section: face list, guide toggle, and per-face sliders for features and alignment.
@Composable
private fun FaceRetouchSection(model: EditorViewModel, tools: MaskTools) {
    // Horizontal scrolling lets the row hold both buttons plus one chip per face without wrapping.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Detection stays disabled while a detection run or any other model work is busy, so a
        // second request can't start mid-run.
        TextAction(
            text = if (model.faceDetectBusy) "识别中…" else "✦ 识别人脸",
            enabled = !model.faceDetectBusy && !model.busy,
            accent = true,
            onClick = model::detectFaces,
        )
        // Manual adding is disabled once three faces exist, and only this button checks that
        // count.
        TextAction(
            text = "＋ 手动添加",
            enabled = !model.faceDetectBusy && model.params.retouch.faces.size < 3,
            onClick = model::addManualFace,
        )
        // Only the index is used, so each chip shows a 1-based label (index 0 becomes face 1) and
        // is highlighted when it matches selectedFaceIndex.
        model.params.retouch.faces.forEachIndexed { index, _ ->
            TextAction(
                text = "人脸 ${index + 1}",
                accent = index == model.selectedFaceIndex,
                onClick = { model.selectFace(index) },
            )
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "显示定位线（仅预览，不导出）",
            modifier = Modifier.weight(1f),
            color = Palette.textSecondary,
            fontSize = 12.sp,
        )
        // The toggle writes straight into tools, so it goes into neither the model's params nor
        // its edit history.
        Switch(
            checked = tools.showFaceGuides,
            onCheckedChange = { tools.showFaceGuides = it },
        )
    }

    val face = model.selectedFace
    // When no face is selected, a hint replaces the entire per-face UI, and the return skips
    // everything below.
    if (face == null) {
        Text(
            text = "点击上方「✦ 识别人脸」自动定位五官，或切换到「身材塑形 / 自由液化」直接调整全身比例。",
            color = Palette.textSecondary,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        return
    }

    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Flips enabled on a copy of the face, and because history is recorded the change can be
        // undone.
        TextAction(
            text = if (face.enabled) "已启用" else "已停用",
            onClick = { model.updateSelectedFace(recordHistory = true) { it.copy(enabled = !it.enabled) } },
        )
        TextAction(
            text = "自然美颜",
            accent = true,
            onClick = {
                model.updateSelectedFace(recordHistory = true) {
                    // Replaces settings with a new BeautySettings holding only these six values,
                    // so every other field, such as cranialTop, falls back to its constructor
                    // default.
                    it.copy(
                        enabled = true,
                        settings = BeautySettings(smooth = 0.35f, whiten = 0.2f, eyes = 0.12f, slim = 0.15f, jaw = 0.10f, nose = 0.10f),
                    )
                }
            },
        )
        TextAction(
            text = "✦ 骨相精修",
            accent = true,
            accentColor = Palette.lilac,
            onClick = {
                model.updateSelectedFace(recordHistory = true) {
                    // Keeps the current settings but raises slim to at least 0.16 (0.10 becomes
                    // 0.16, 0.30 stays 0.30) and overwrites the four advanced fields.
                    it.copy(enabled = true, settings = it.settings.copy(
                        slim = maxOf(it.settings.slim, 0.16f),
                        cranialTop = 0.32f,
                        nasolabial = 0.45f,
                        contour = 0.38f,
                        brightEyesTeeth = 0.40f,
                    ))
                }
            },
        )
        TextAction(text = "保存偏好", enabled = !model.retouchPreferenceBusy, onClick = model::saveRetouchPreference)
        // The apply button is shown only while retouchPreference is non-null.
        if (model.retouchPreference != null) {
            TextAction(text = "套用偏好", onClick = model::applyRetouchPreference)
        }
        TextAction(text = "删除此脸", onClick = model::deleteSelectedFace)
    }

    val beauty = face.settings
    val region = face.region
    // Landmark bits: 1 left eye, 2 right eye, 4 nose, 8 mouth.
    val eyeLandmarks = listOf(1, 2).count { region.hasLandmark(it) }

    Spacer(Modifier.height(6.dp))
    SectionLabel("高阶骨相与微光")
    BeautySlider(model, "高颅顶蓬松", beauty.cranialTop) { s, v -> s.copy(cranialTop = v) }
    BeautySlider(model, "法令纹淡化", beauty.nasolabial) { s, v -> s.copy(nasolabial = v) }
    BeautySlider(model, "3D骨相修容", beauty.contour) { s, v -> s.copy(contour = v) }
    BeautySlider(model, "亮眼与亮牙", beauty.brightEyesTeeth) { s, v -> s.copy(brightEyesTeeth = v) }

    Spacer(Modifier.height(6.dp))
    SectionLabel("肤质与脸型")
    BeautySlider(model, "磨皮", beauty.smooth) { s, v -> s.copy(smooth = v) }
    BeautySlider(model, "美白", beauty.whiten) { s, v -> s.copy(whiten = v) }
    BeautySlider(model, "瘦脸", beauty.slim) { s, v -> s.copy(slim = v) }
    BeautySlider(model, "缩下颚", beauty.jaw) { s, v -> s.copy(jaw = v) }

    if (eyeLandmarks > 0) {
        Spacer(Modifier.height(6.dp))
        SectionLabel("眼部精修")
        // Signed adjustments pass a -1..1 range, and sliders without a range use the helper's own
        // default.
        BeautySlider(model, "双眼大小", beauty.eyes, -1f..1f) { s, v -> s.copy(eyes = v) }
        BeautySlider(model, "眼袋提亮", beauty.underEye) { s, v -> s.copy(underEye = v) }
        if (eyeLandmarks == 2) {
            // Eye spacing needs both eyes located.
            BeautySlider(model, "眼距", beauty.eyeSpacing, -1f..1f) { s, v -> s.copy(eyeSpacing = v) }
        }
        if (face.region.hasLandmark(1)) {
            BeautySlider(model, "左眼微调", beauty.leftEyeSize, -1f..1f) { s, v -> s.copy(leftEyeSize = v) }
        }
        if (face.region.hasLandmark(2)) {
            BeautySlider(model, "右眼微调", beauty.rightEyeSize, -1f..1f) { s, v -> s.copy(rightEyeSize = v) }
        }
    }

    // The section heading appears when either the nose or the mouth landmark exists, and each
    // group inside checks its own landmark again.
    if (face.region.hasLandmark(4) || face.region.hasLandmark(8)) {
        Spacer(Modifier.height(6.dp))
        SectionLabel("鼻唇雕塑")
        if (face.region.hasLandmark(4)) {
            BeautySlider(model, "缩鼻", beauty.nose) { s, v -> s.copy(nose = v) }
            BeautySlider(model, "鼻翼宽度", beauty.noseWidth, -1f..1f) { s, v -> s.copy(noseWidth = v) }
            if (eyeLandmarks == 2) {
                // Bridge narrowing needs both eyes as well as the nose.
                BeautySlider(model, "鼻梁收窄", beauty.noseBridge, -1f..1f) { s, v -> s.copy(noseBridge = v) }
            }
            BeautySlider(model, "鼻尖抬高", beauty.noseTip, -1f..1f) { s, v -> s.copy(noseTip = v) }
        }
        if (face.region.hasLandmark(8)) {
            BeautySlider(model, "嘴型宽度", beauty.mouthWidth, -1f..1f) { s, v -> s.copy(mouthWidth = v) }
        }
    }

    Spacer(Modifier.height(6.dp))
    SectionLabel("五官定位校准")
    // Position sliders span 0 to 1. Width and height have a floor of 0.04, so the face box can't
    // shrink to zero, and the angle spans about ±3.14. Each slider passes its own defaultValue.
    RegionSlider(model, "水平位置", region.centerX, 0f..1f, defaultValue = .5f) { r, v -> r.copy(centerX = v) }
    RegionSlider(model, "垂直位置", region.centerY, 0f..1f, defaultValue = .4f) { r, v -> r.copy(centerY = v) }
    RegionSlider(model, "人脸宽度", region.width, .04f..1f, defaultValue = .35f) { r, v -> r.copy(width = v) }
    RegionSlider(model, "人脸高度", region.height, .04f..1f, defaultValue = .45f) { r, v -> r.copy(height = v) }
    RegionSlider(model, "旋转弧度", region.angle, -3.14f..3.14f, defaultValue = 0f) { r, v -> r.copy(angle = v) }
    TextAction(
        text = "重置此脸参数",
        onClick = {
            model.updateSelectedFace(recordHistory = true) {
                // Reset replaces only the settings with their defaults. Region and enabled keep
                // their current values.
                it.copy(settings = BeautySettings())
            }
        },
    )
}
