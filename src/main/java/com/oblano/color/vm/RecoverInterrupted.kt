package com.oblano.color.vm

import android.app.Application

import com.oblano.color.util.GallerySaver

/**
 * Recovers exports that were interrupted before they completed.
 */
suspend fun EditorViewModel.recoverInterrupted(): GallerySaver.RecoveryResult =
    GallerySaver.recoverInterrupted(getApplication<Application>())
