/*
 * Installs one SDK package on the IO dispatcher, feeds its progress and stage text into Compose
 * state through the given scope, then reports the outcome, clears the active source id and reloads
 * the package list.
 */
package com.pelvavo.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelvavo.mobile.data.BuildEnvironmentAccess
import com.pelvavo.mobile.data.SdkSourceInstaller
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun installSdkSource(
    context: Context,
    pkg: SdkSourceInstaller.Package,
    scope: CoroutineScope,
    sourceProgress: MutableState<Float>,
    sourceMessage: MutableState<String>,
    sourceId: MutableState<String?>,
    sourcePackages: MutableState<List<SdkSourceInstaller.Package>>,
) {
    val sdkRoot = BuildEnvironmentAccess.inspect(context).sdk
    val cache = File(context.filesDir, "sdk-downloads")
    val result = runCatching {
        withContext(Dispatchers.IO) {
            SdkSourceInstaller.install(
                context = context,
                pkg = pkg,
                sdkRoot = sdkRoot!!,
                cacheRoot = cache,
                onProgress = { installProgress -> scope.launch { reportSourceProgress(installProgress, sourceProgress) } },
                onStage = { text -> scope.launch { reportSourceStage(text, sourceMessage) } },
            )
        }
    }
    // A failure without an exception message falls back to a fixed text.
    result.exceptionOrNull()?.let { error -> setSourceMessage(sourceMessage, "安装失败：${error.message ?: "未知错误"}") }
    if (result.isSuccess) setSourceMessage(sourceMessage, "${pkg.displayName} 已安装")
    // The id is cleared after both success and failure.
    setSourceId(sourceId, null)
    // The package list is reloaded on IO after either outcome, with the current list passed in.
    setSdkPackages(sourcePackages, withContext(Dispatchers.IO) { fetchSdkSourcePackagesOrCurrent(sdkRoot, sourcePackages) })
}
