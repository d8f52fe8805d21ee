/*
 * A progress snapshot for downloads and installs; totalBytes is null when unknown.
 */
package com.pelvavo.mobile.data

data class ExtensionDownloadProgress(
    val stage: String,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long? = null,
)
