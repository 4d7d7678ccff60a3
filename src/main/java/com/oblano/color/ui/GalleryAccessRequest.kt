/*
 * Requests runtime permission to read device images through the caller's launcher, whose callback
 * receives a permission-to-granted map.
 */
package com.oblano.color.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal fun requestGalleryAccess(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    permissionLauncher.launch(arrayOf(Manifest.permission.READ_MEDIA_IMAGES))
}
