/*
 * Finds face regions in a bitmap through FaceLocator and reads no view-model state.
 */
package com.oblano.color.vm

import android.graphics.Bitmap

import com.oblano.color.engine.FaceLocator
import com.oblano.color.model.FaceRegion

internal fun locateFaces(source: Bitmap): List<FaceRegion> = FaceLocator.locate(source)
