package com.oblano.color.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal fun requestGalleryAccess(
    permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // Asks only for READ_MEDIA_IMAGES; the launcher reports the answer as a name-to-Boolean map.
    permission.launch(arrayOf(Manifest.permission.READ_MEDIA_IMAGES))
}
