package com.oblano.color.vm

import android.graphics.Bitmap

import com.oblano.color.engine.SmartSegmenter
import com.oblano.color.model.FaceRegion
import com.oblano.color.model.LocalMask

/**
 * Create a local mask for the given semantic [target] on the [display] bitmap,
 * taking the already known face regions into account.
 */
suspend fun EditorViewModel.createSmartMask(
    display: Bitmap,
    target: SmartSegmenter.Target,
    faceRegions: List<FaceRegion>,
): LocalMask =
    SmartSegmenter.buildSmartMask(display, target, faceRegions)
