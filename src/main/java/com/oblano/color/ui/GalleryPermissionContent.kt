/*
 * Shows the prompt for when gallery read access is missing. A heading states the need, and a note
 * says photos are processed only on the device and not uploaded automatically. Below them, a
 * primary button sends the permission request again. A text button opens the app's page in system
 * settings instead.
 */
package com.oblano.color.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The ColumnScope receiver is what lets the settings button call align to center itself
 * horizontally.
 */
@Composable
internal fun ColumnScope.GalleryPermissionContent(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    Text(
        text = "需要相册读取权限",
        color = Palette.textPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // Gaps of 6, 16 and 6 dp separate the heading, the body text and the two buttons.
    Spacer(Modifier.height(6.dp))
    Text(
        text = "授权读取相册后，在这里浏览手机中的照片。照片仅在本机处理，不会自动上传。",
        color = Palette.textSecondary,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    )
    Spacer(Modifier.height(16.dp))
    // The request is launched only when the button is tapped, never during composition, and its
    // result goes to whatever callback the launcher was created with.
    MorandiPrimaryButton("打开相册访问权限", onClick = { requestGalleryAccess(permissionLauncher) })
    Spacer(Modifier.height(6.dp))
    // Opens this app's page in the system settings so access can be granted there
    TextButton(
        onClick = {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                ),
            )
        },
        modifier = Modifier.align(Alignment.CenterHorizontally),
    ) { Text("前往系统设置") }
}
