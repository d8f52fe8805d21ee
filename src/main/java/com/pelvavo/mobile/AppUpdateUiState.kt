/*
 * Holds immutable state for showing an app update.
 */
package com.pelvavo.mobile

/**
 * A default instance is hidden, with versionCode 0 below minimumVersionCode 1.
 */
data class AppUpdateUiState(
    val visible: Boolean = false,
    val versionName: String = "",
    val versionCode: Int = 0,
    val minimumVersionCode: Int = 1,
    val forceUpdate: Boolean = false,
    val downloadUrl: String = "",
    val apkSha256: String = "",
    val releaseNotes: String = "",
    val error: String? = null
)
