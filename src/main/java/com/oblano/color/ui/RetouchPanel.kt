/*
 * Lays out the retouch panel as one scrolling column whose selected sub-tab lives in MaskTools
 * rather than local state. Changing that index swaps which section composable is shown, while the
 * reset action rebuilds the retouch parameters through the view model.
 */
package com.oblano.color.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.engine.ImageViewport
import com.oblano.color.model.BeautySettings
import com.oblano.color.model.BodyRetouch
import com.oblano.color.model.FaceRegion
import com.oblano.color.model.FaceRetouch
import com.oblano.color.model.LegRetouch
import com.oblano.color.model.MaskPoint
import com.oblano.color.model.Retouch
import com.oblano.color.vm.EditorViewModel
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

// The retouch panel's layout: the sub-tab selector, the section shown for the
// chosen tab, and the reset action.
@Composable fun RetouchPanel(vm: EditorViewModel, tools: MaskTools) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The selector reads its index from tools.retouchSubTab and writes each choice back there,
        // so the selection outlives recomposition of this panel.
        SegmentedTabs(listOf("面部精修", "身材塑形", "自由液化"), tools.retouchSubTab, { tools.retouchSubTab = it })

        Spacer(Modifier.height(10.dp))

        // Any index other than 0 or 1, such as 2, falls through to the free liquify section.
        when (tools.retouchSubTab) {
            0 -> FaceRetouchSection(vm, tools)
            1 -> BodySculptSection(vm, tools)
            else -> FreeLiquifySection(vm, tools)
        }

        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.End) {
            // The action is enabled only while the current retouch values are not neutral. It
            // copies params with a default Retouch(), so all other parameters stay unchanged.
            TextAction("重置全部修图", vm.params.retouch.isNeutral.not(), onClick = {
                vm.updateParams(vm.params.copy(retouch = Retouch()), true)
            })
        }
        Spacer(Modifier.height(8.dp))
    }
}

/*
 * Builds the Compose controls for retouching faces, with one scrolling action row to detect, add
 * or pick a face, a switch for the guide overlay, and then, for the selected face, preset buttons
 * and sliders. Every edit goes through EditorViewModel. Presets and reset call updateSelectedFace
 * with commitNow = true and a copy transform, while each slider helper gets a lambda that copies
 * BeautySettings or the face region with one new value. Which slider groups appear depends on the
 * landmarks the selected face's region reports. The guide switch state lives in MaskTools, not in
 * the model.
 */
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
            emphasized = true,
            onClick = model::detectFaces,
        )
        // Manual adding is disabled once three faces exist, and only this button checks that
        // count.
        TextAction(
            text = "＋ 手动添加",
            enabled = !model.faceDetectBusy && model.params.retouch.faces.size < Retouch.MAX_FACES,
            onClick = model::addManualFace,
        )
        // Only the index is used, so each chip shows a 1-based label (index 0 becomes face 1) and
        // is highlighted when it matches selectedFaceIndex.
        model.params.retouch.faces.forEachIndexed { index, _ ->
            TextAction(
                text = "人脸 ${index + 1}",
                emphasized = index == model.selectedFaceIndex,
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
            onClick = { model.updateSelectedFace(commitNow = true) { it.copy(enabled = !it.enabled) } },
        )
        TextAction(
            text = "自然美颜",
            emphasized = true,
            onClick = {
                model.updateSelectedFace(commitNow = true) {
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
            emphasized = true,
            color = Palette.lilac,
            onClick = {
                model.updateSelectedFace(commitNow = true) {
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
    val eyeLandmarks = listOf(FaceRegion.LEFT_EYE, FaceRegion.RIGHT_EYE).count { region.hasLandmark(it) }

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
        if (face.region.hasLandmark(FaceRegion.LEFT_EYE)) {
            BeautySlider(model, "左眼微调", beauty.leftEyeSize, -1f..1f) { s, v -> s.copy(leftEyeSize = v) }
        }
        if (face.region.hasLandmark(FaceRegion.RIGHT_EYE)) {
            BeautySlider(model, "右眼微调", beauty.rightEyeSize, -1f..1f) { s, v -> s.copy(rightEyeSize = v) }
        }
    }

    // The section heading appears when either the nose or the mouth landmark exists, and each
    // group inside checks its own landmark again.
    if (face.region.hasLandmark(FaceRegion.NOSE) || face.region.hasLandmark(FaceRegion.MOUTH)) {
        Spacer(Modifier.height(6.dp))
        SectionLabel("鼻唇雕塑")
        if (face.region.hasLandmark(FaceRegion.NOSE)) {
            BeautySlider(model, "缩鼻", beauty.nose) { s, v -> s.copy(nose = v) }
            BeautySlider(model, "鼻翼宽度", beauty.noseWidth, -1f..1f) { s, v -> s.copy(noseWidth = v) }
            if (eyeLandmarks == 2) {
                // Bridge narrowing needs both eyes as well as the nose.
                BeautySlider(model, "鼻梁收窄", beauty.noseBridge, -1f..1f) { s, v -> s.copy(noseBridge = v) }
            }
            BeautySlider(model, "鼻尖抬高", beauty.noseTip, -1f..1f) { s, v -> s.copy(noseTip = v) }
        }
        if (face.region.hasLandmark(FaceRegion.MOUTH)) {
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
            model.updateSelectedFace(commitNow = true) {
                // Reset replaces only the settings with their defaults. Region and enabled keep
                // their current values.
                it.copy(settings = BeautySettings())
            }
        },
    )
}

/*
 * Builds the body-sculpting controls from the current body and leg retouch values held by the view
 * model. Every action and slider writes back through updateParams with a modified copy of the
 * params tree. The switch instead changes a flag on the shared MaskTools object.
 */
// Body-sculpting section: guide switch, preset and reset actions, then the body and leg sliders.
@Composable
private fun BodySculptSection(model: EditorViewModel, tools: MaskTools) {
    // These values are read during composition. They set the slider positions and the reset
    // button's enabled state. The preset lambda also copies from them.
    val body = model.params.retouch.body
    val legs = model.params.retouch.legs

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("显示身形参考线", color = Palette.textSecondary, fontSize = 12.sp)
        // The switch reads and writes tools.showFaceGuides. Any other code that reads that flag
        // sees the change directly, without going through the view model.
        Switch(checked = tools.showFaceGuides, onCheckedChange = { tools.showFaceGuides = it })
    }

    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Golden-ratio preset: fixed body values, leg stretch raised to at least 0.24.
        TextAction("✦ 一键黄金头肩腰比", emphasized = true, color = Palette.lilac) {
            // Only retouch.legs and retouch.body are replaced, and every other part of params is
            // kept. Inside body, only the five listed shape fields change, so the anchor fields
            // below keep their current values. For example, a leg amount of 0.6 stays 0.6.
            model.updateParams(
                model.params.copy(
                    retouch = model.params.retouch.copy(
                        legs = legs.copy(amount = max(legs.amount, 0.24f)),
                        body = body.copy(
                            waistSlim = 0.36f,
                            shoulderAngle = 0.4f,
                            neckLength = 0.28f,
                            limbSlim = 0.25f,
                            headScale = 0.28f,
                        ),
                    ),
                ),
                true,
            )
        }
        // The button is enabled only when body is not neutral or the leg amount is above zero.
        // Moving only the leg bounds does not enable it.
        TextAction("重置身材", enabled = !body.isNeutral || legs.amount > 0f) {
            // Both legs and body are replaced with freshly constructed default instances, which
            // also resets the leg bounds and the torso anchors.
            model.updateParams(
                model.params.copy(
                    retouch = model.params.retouch.copy(
                        legs = LegRetouch(),
                        body = BodyRetouch(),
                    ),
                ),
                true,
            )
        }
    }

    Spacer(Modifier.height(6.dp))
    SectionLabel("上半身与头肩比精修")
    // Each slider gets its value, a range, a default value and a lambda. The lambda copies
    // the instance it is given and changes one field, so the other fields are left untouched.
    BodySlider(model, "收腰 / 沙漏腰", body.waistSlim, 0f..1f, 0f) { current, v -> current.copy(waistSlim = v) }
    BodySlider(model, "直角肩 / 压斜方肌", body.shoulderAngle, 0f..1f, 0f) { current, v ->
        current.copy(shoulderAngle = v)
    }
    BodySlider(model, "天鹅颈修长", body.neckLength, 0f..1f, 0f) { current, v -> current.copy(neckLength = v) }
    BodySlider(model, "瘦手臂 / 瘦大腿", body.limbSlim, 0f..1f, 0f) { current, v -> current.copy(limbSlim = v) }
    BodySlider(model, "缩头 / 头肩比", body.headScale, 0f..1f, 0f) { current, v -> current.copy(headScale = v) }

    Spacer(Modifier.height(6.dp))
    SectionLabel("长腿拉伸")
    LegSlider(model, "长腿拉伸量", legs.amount, 0f..1f, 0f) { current, v -> current.copy(amount = v) }
    // Top and bottom bounds keep a minimum gap of 0.051 between them.
    LegSlider(
        model,
        "腿部上界",
        legs.top,
        0f..(legs.bottom - 0.051f).coerceAtLeast(0f),
        min(0.5f, legs.bottom - 0.051f),
    ) { current, v -> current.copy(top = v) }
    // With top 0.3, this range is 0.351..1 and the default value is 0.95. With bottom 0.9, the top
    // slider's range is 0..0.849 and its default value is 0.5.
    LegSlider(
        model,
        "腿部下界",
        legs.bottom,
        (legs.top + 0.051f).coerceAtMost(1f)..1f,
        max(0.95f, legs.top + 0.051f),
    ) { current, v -> current.copy(bottom = v) }

    Spacer(Modifier.height(6.dp))
    SectionLabel("躯干锚点对齐")
    // These anchor sliders use narrower ranges and non-zero default values. For example, the central
    // axis uses 0.1..0.9 with 0.5.
    BodySlider(model, "人物中轴线", body.centerX, 0.1f..0.9f, 0.5f) { current, v -> current.copy(centerX = v) }
    BodySlider(model, "肩线高度", body.shoulderY, 0.1f..0.8f, 0.34f) { current, v -> current.copy(shoulderY = v) }
    BodySlider(model, "腰线高度", body.waistY, 0.2f..0.9f, 0.54f) { current, v -> current.copy(waistY = v) }
    BodySlider(model, "肩宽范围", body.bodyWidth, 0.15f..0.95f, 0.44f) { current, v -> current.copy(bodyWidth = v) }
}

/*
 * Builds the retouch panel's sliders and liquify controls, each writing edits back through
 * EditorViewModel. The free-liquify section scales its brush radius between a stored fraction and
 * a percent slider, and trims or clears the retouch stroke list. BeautySlider and RegionSlider
 * wrap ParamSlider so that dragging edits the selected face live. Releasing the slider calls
 * commitGesture, and resetting records history.
 */
@Composable
private fun FreeLiquifySection(model: EditorViewModel, tools: MaskTools) {
    // The stroke list is never changed in place: undo and clear build new params with copy and
    // pass commitNow = true, so each button press is its own history step.
    val strokes = model.params.retouch.liquifyStrokes
    Text(
        "直接在照片上单指按住并向目标方向推拉（如推发际线、收小腹、微调脸颊或裙摆弧度），实时 60fps 液化形变。",
        color = Palette.textSecondary, fontSize = 12.sp, lineHeight = 18.sp
    )
    Spacer(Modifier.height(8.dp))
    // The radius is stored as a fraction; the slider works in percent.
    ParamSlider("推笔大小", tools.liquifyRadius * 100f, onValueChange = { tools.liquifyRadius = it / 100f }, range = 3f..30f, defaultValue = 9f, valueText = "${(tools.liquifyRadius * 100).roundToInt()}%", step = 1f, scale = 1f, unit = "%", onValueChangeFinished = {}, onReset = { tools.liquifyRadius = 0.09f })
    Spacer(Modifier.height(6.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("已推 ${strokes.size} / 16 笔", color = Palette.textTertiary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // dropLast(1) removes only the newest stroke; the button is disabled on an empty list.
        TextAction("撤销上一笔", enabled = strokes.isNotEmpty(), onClick = {
            model.updateParams(model.params.copy(retouch = model.params.retouch.copy(liquifyStrokes = strokes.dropLast(1))), commitNow = true)
        })
        TextAction("清空推笔", enabled = strokes.isNotEmpty(), onClick = {
            model.updateParams(model.params.copy(retouch = model.params.retouch.copy(liquifyStrokes = emptyList())), commitNow = true)
        })
    }
}

@Composable
private fun BeautySlider(model: EditorViewModel, label: String, value: Float, range: ClosedFloatingPointRange<Float> = 0f..1f, set: (BeautySettings, Float) -> BeautySettings) {
    // Live drags call updateSelectedFace without history and end with commitGesture. Reset writes
    // 0f with commitNow = true even when the range does not include 0.
    ParamSlider(label, value, range = range, onValueChange = { v ->
        model.updateSelectedFace { it.copy(settings = set(it.settings, v)) }
    }, onValueChangeFinished = { model.commitGesture() }, onReset = {
        model.updateSelectedFace(commitNow = true) { it.copy(settings = set(it.settings, 0f)) }
    })
}

/** 局部五官 sliders. */
@Composable
private fun RegionSlider(
    model: EditorViewModel,
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    defaultValue: Float,
    set: (FaceRegion, Float) -> FaceRegion
) {
    // Unlike BeautySlider, reset here uses the caller's default value instead of 0f.
    ParamSlider(label, value, range = range, defaultValue = defaultValue, onValueChange = { v -> model.updateSelectedFace { it.copy(region = set(it.region, v)) } }, onValueChangeFinished = { model.commitGesture() }, onReset = { model.updateSelectedFace(commitNow = true) { it.copy(region = set(it.region, defaultValue)) } })
}

@Composable
private fun BodySlider(
    model: EditorViewModel, label: String, value: Float, range: ClosedFloatingPointRange<Float>,
    default: Float, set: (BodyRetouch, Float) -> BodyRetouch,
) {
    // Rebuilds the whole params tree with only the body field replaced through the caller's
    // setter, so other retouch and edit settings carry over unchanged; record is passed straight
    // to updateParams.
    fun update(v: Float, record: Boolean) = model.updateParams(model.params.copy(
        retouch = model.params.retouch.copy(body = set(model.params.retouch.body, v))), record)
    // While dragging, each change is applied with record false and the drag is closed by
    // commitGesture when the slider finishes; a reset instead jumps to the default in one step
    // with record true.
    ParamSlider(label = label, value = value, range = range, defaultValue = default,
        onValueChange = { v -> update(v, false) }, onValueChangeFinished = model::commitGesture,
        onReset = { update(default, true) })
}

@Composable
private fun LegSlider(
    model: EditorViewModel, label: String, value: Float, range: ClosedFloatingPointRange<Float>,
    default: Float, set: (LegRetouch, Float) -> LegRetouch,
) {
    // Same copy chain as the body slider, but replaces the legs field of retouch.
    fun update(v: Float, record: Boolean) = model.updateParams(model.params.copy(
        retouch = model.params.retouch.copy(legs = set(model.params.retouch.legs, v))), record)
    ParamSlider(label = label, value = value, range = range, defaultValue = default,
        onValueChange = { v -> update(v, false) }, onValueChangeFinished = model::commitGesture,
        onReset = { update(default, true) })
}

/** Canvas layer: handles liquify gestures on the image and draws the recorded liquify strokes. */
@Composable
fun LiquifyGestureLayer(vm: EditorViewModel, tools: MaskTools, viewport: ImageViewport) {
    // The pointer handler is keyed only on vm and the liquify radius, so it is not restarted when
    // the viewport changes; reading through this state gives it the latest viewport anyway.
    val currentViewport = rememberUpdatedState(viewport)
    val accent = Palette.accent
    val lilac = Palette.lilac
    Canvas(
        modifier = Modifier.fillMaxSize().pointerInput(vm, tools.liquifyRadius) {
            // A change of liquifyRadius changes the key, which cancels and restarts this handler.
            awaitEachGesture { awaitLiquifyStroke(vm, tools, currentViewport) }
        },
    ) {
        // Recorded strokes are drawn only while face guides are enabled; otherwise the canvas
        // stays empty.
        if (!tools.showFaceGuides) return@Canvas
        // Clips to the on-screen image rectangle so radius circles near an edge do not spill over
        // the surrounding UI.
        clipRect(viewport.left, viewport.top, viewport.left + viewport.width,
            viewport.top + viewport.height) {
            for (stroke in vm.params.retouch.liquifyStrokes) {
                val from = viewport.toScreen(MaskPoint(stroke.fromX, stroke.fromY)).let { Offset(it.x, it.y) }
                val to = viewport.toScreen(MaskPoint(stroke.toX, stroke.toY)).let { Offset(it.x, it.y) }
                // stroke radius is relative to the image width
                val r = viewport.width * stroke.radius
                // For example, a 800 px wide image and a stroke radius of 0.05 give a 40 px
                // outline centred on the start point.
                drawCircle(lilac.copy(alpha = 0.45f), r, from, style = Stroke(1.2.dp.toPx()))
                // The line runs from where the stroke started to where it ended, and the solid dot
                // marks the end so the push direction is visible.
                drawLine(accent, from, to, 2.dp.toPx(), cap = StrokeCap.Round)
                drawCircle(accent, 3.5.dp.toPx(), to)
            }
        }
    }
}

/*
 * Draws the retouch guides over the edited image, taking all geometry from the model's retouch
 * params in normalized image coordinates and mapping it to screen space with viewport.toScreen.
 * When retouchSubTab is 0 it draws one outlined ellipse per face, plus dots for the landmarks that
 * face has. When it is 1 it draws a shoulder line, a waist line and an outline of the legs box.
 * Any other sub-tab value draws nothing.
 */
@Composable
fun RetouchOverlay(
    model: EditorViewModel,
    tools: MaskTools,
    viewport: ImageViewport,
) {
    val accent = Palette.accent
    val lilac = Palette.lilac
    val textTertiary = Palette.textTertiary
    val textSecondary = Palette.textSecondary

    // Maps a point from the face's rotated, unit-sized frame to screen coordinates.
    fun FaceRegion.screen(cosA: Float, sinA: Float, aspect: Float, x: Float, y: Float): Offset {
        // The unit offsets x and y are scaled by the region's width and height and rotated by
        // angle. The aspect factor keeps the rotation round in pixels even though u and v are
        // fractions of different pixel sizes. With angle 0 and x = 0.5, u = centerX + width/2 and
        // v = centerY. With angle 90° the same point lands at v = centerY + width/2 * aspect.
        val u = centerX + width * cosA * x - height * sinA * y / aspect
        val v = centerY + width * sinA * x * aspect + height * cosA * y
        val p = viewport.toScreen(MaskPoint(u, v))
        return Offset(p.x, p.y)
    }

    Canvas(Modifier.fillMaxSize()) {
        // Anything that falls outside the image rectangle, such as a large ellipse or the legs
        // box, is cut off at the image edges.
        clipRect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height) {
            if (tools.retouchSubTab == 0) {
                model.params.retouch.faces.forEachIndexed { index, face ->
                    val r = face.region
                    // This is the image width over its height, as a float: a 4000×3000 image gives
                    // 1.333.
                    val aspect = viewport.imageWidth.toFloat() / viewport.imageHeight
                    val cosA = cos(r.angle)
                    val sinA = sin(r.angle)
                    // A selected face that is disabled is drawn in the same tertiary colour as
                    // unselected faces.
                    val isSelected = index == model.selectedFaceIndex && face.enabled
                    val outlineColor = if (isSelected) accent else textTertiary
                    val path = Path().apply {
                        // The loop runs from 0 to steps inclusive, so the last point repeats the
                        // first and closes the ellipse. Radius 0.5 in the unit frame makes the
                        // ellipse span the region's full width and height.
                        val steps = 64
                        for (i in 0..steps) {
                            val t = 2.0 * PI * i / steps
                            val p = r.screen(cosA, sinA, aspect, (cos(t) * 0.5).toFloat(), (sin(t) * 0.5).toFloat())
                            if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
                        }
                    }
                    drawPath(path, outlineColor, style = Stroke(width = 2.dp.toPx()))

                    fun dot(bit: Int, u: Float, v: Float) {
                        // Landmark positions use the same rotated unit frame as the ellipse. A dot
                        // is drawn only when hasLandmark reports its bit.
                        if (r.hasLandmark(bit)) drawCircle(outlineColor, 3.dp.toPx(), r.screen(cosA, sinA, aspect, u, v))
                    }
                    // Landmark bits: 1 left eye, 2 right eye, 4 nose, 8 mouth.
                    dot(FaceRegion.LEFT_EYE, r.leftEyeX, r.leftEyeY)
                    dot(FaceRegion.RIGHT_EYE, r.rightEyeX, r.rightEyeY)
                    dot(FaceRegion.NOSE, r.noseX, r.noseY)
                    dot(FaceRegion.MOUTH, r.mouthX, r.mouthY)
                }
            } else if (tools.retouchSubTab == 1) {
                val body = model.params.retouch.body
                // The waist uses 78% of the half-width. With bodyWidth 0.4 and centerX 0.5, the
                // shoulders sit at 0.3–0.7 and the waist at 0.344–0.656. Only the x values are
                // clamped to 0..1; the y values are not.
                val halfWidth = body.bodyWidth * 0.5f
                val shoulderLeft = viewport.toScreen(MaskPoint((body.centerX - halfWidth).coerceIn(0f, 1f), body.shoulderY)).let { Offset(it.x, it.y) }
                val shoulderRight = viewport.toScreen(MaskPoint((body.centerX + halfWidth).coerceIn(0f, 1f), body.shoulderY)).let { Offset(it.x, it.y) }
                val waistLeft = viewport.toScreen(MaskPoint((body.centerX - halfWidth * 0.78f).coerceIn(0f, 1f), body.waistY)).let { Offset(it.x, it.y) }
                val waistRight = viewport.toScreen(MaskPoint((body.centerX + halfWidth * 0.78f).coerceIn(0f, 1f), body.waistY)).let { Offset(it.x, it.y) }
                drawLine(lilac.copy(alpha = 0.85f), shoulderLeft, shoulderRight, strokeWidth = 1.8f.dp.toPx(), cap = StrokeCap.Round)
                drawLine(accent.copy(alpha = 0.85f), waistLeft, waistRight, strokeWidth = 1.8f.dp.toPx(), cap = StrokeCap.Round)
                val dotRadius = 4f.dp.toPx()
                drawCircle(lilac, dotRadius, shoulderLeft)
                drawCircle(lilac, dotRadius, shoulderRight)
                drawCircle(accent, dotRadius, waistLeft)
                drawCircle(accent, dotRadius, waistRight)
                val legs = model.params.retouch.legs
                val corners = listOf(
                    MaskPoint(legs.left, legs.top),
                    MaskPoint(legs.right, legs.top),
                    MaskPoint(legs.right, legs.bottom),
                    MaskPoint(legs.left, legs.bottom),
                )
                val boxPath = Path()
                // The corners go top-left, top-right, bottom-right, bottom-left, tracing the
                // rectangle without crossing. close() then adds the last edge back to the start.
                corners.forEachIndexed { i, point ->
                    val p = viewport.toScreen(point)
                    if (i == 0) boxPath.moveTo(p.x, p.y) else boxPath.lineTo(p.x, p.y)
                }
                boxPath.close()
                drawPath(boxPath, textSecondary.copy(alpha = 0.65f), style = Stroke(width = 1.dp.toPx()))
            }
        }
    }
}
