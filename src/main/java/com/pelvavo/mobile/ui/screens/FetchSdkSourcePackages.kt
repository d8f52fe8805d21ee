/*
 * Fetches SDK source packages for an SDK root, turning any failure into an empty list and a
 * message in shared state.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.pelvavo.mobile.data.SdkSourceInstaller
import java.io.File

/**
 * A null sdkRoot fails inside runCatching, so it gets the same fallback as a network error.
 */
internal fun fetchSdkSourcePackages(sdkRoot: File?, sourceMessage: MutableState<String>): List<SdkSourceInstaller.Package> =
    runCatching { SdkSourceInstaller.fetchPackages(sdkRoot!!) }
        .getOrElse {
            sourceMessage.value = "无法获取 Android Sources：${it.message ?: "网络不可用"}"
            emptyList()
        }
