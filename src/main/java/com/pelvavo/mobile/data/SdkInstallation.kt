/*
 * Describes an SDK directory: platform API levels, build-tools versions, tool flags and optional
 * paths.
 */
package com.pelvavo.mobile.data

import java.io.File

data class SdkInstallation(
    val root: File,
    val platformApis: List<Int>,
    val buildTools: List<String>,
    val hasJava: Boolean,
    val hasAapt2: Boolean,
    val hasD8: Boolean,
    val hasApkSigner: Boolean,
    val javaHome: File? = null,
    val aapt2Path: File? = null,
) {
    /**
     * Java and apksigner are not required here.
     */
    val isReady: Boolean
        get() = platformApis.isNotEmpty() && hasAapt2 && hasD8
}
