/*
 * Describes one published app release, as parsed from the bootstrap response's release object.
 */
package com.pelvavo.mobile.data

data class CalneViaRelease(
    val versionName: String,
    val versionCode: Int,
    val minimumVersionCode: Int,
    val forceUpdate: Boolean,
    val downloadUrl: String,
    val apkSha256: String,
    val releaseNotes: String,
)
