/*
 * The result of an update check. skipKey joins code, name and updatedAt, so code 42, name 2.0 and
 * updatedAt 5 give 42_2.0_5.
 */
package com.oblano.color.media

data class AppVersionInfo(
    val latestVersionName: String,
    val latestVersionCode: Int,
    val minSupportedVersionCode: Int,
    val downloadUrl: String,
    val releaseNotes: String,
    val forceUpdate: Boolean,
    val hasUpdate: Boolean,
    val mustUpdate: Boolean,
    val updatedAt: Long,
) { val skipKey: String get() = "${latestVersionCode}_${latestVersionName}_$updatedAt" }
