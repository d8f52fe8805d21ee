/*
 * Mirrors the most recently updated extension install snapshot into the view model's extension UI
 * state and keeps the whole map in installs. A completed or failed install then gets one message
 * and a forced refresh of the extension list.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.runtime.ExtensionInstallSnapshot
import com.pelvavo.mobile.runtime.ExtensionInstallStatus
import kotlinx.coroutines.flow.FlowCollector

internal class ExtensionInstallerCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Map<String, ExtensionInstallSnapshot>> {
    override suspend fun emit(value: Map<String, ExtensionInstallSnapshot>) {
        // Only the snapshot with the largest updatedAt drives the fields. An empty map gives null,
        // which clears them and sets downloadedBytes to 0.
        val latest = value.values.maxByOrNull(ExtensionInstallSnapshot::updatedAt)
        // A paused install keeps latestExtensionId set even though isBusy is false.
        val pausedForPublish = latest?.status == ExtensionInstallStatus.PAUSED
        viewModel._extensionUiState.value = viewModel._extensionUiState.value.copy(
            isBusy = latest?.isActive == true,
            latestExtensionId = latest?.takeIf { it.isActive || pausedForPublish }?.extensionId,
            activeExtensionId = latest?.extensionId,
            downloadedBytes = latest?.downloadedBytes ?: 0L,
            totalBytes = latest?.totalBytes,
            downloadStage = latest?.stage,
            installStatus = latest?.status,
            installError = latest?.error,
            installLogPath = latest?.logPath,
            installs = value,
        )
        // Snapshots that are not newer than lastHandledInstallUpdate are skipped, so repeated
        // emissions of one finished install don't repeat messages or refreshes.
        latest?.takeIf { install -> install.updatedAt > viewModel.lastHandledInstallUpdate }?.let { install ->
            viewModel.lastHandledInstallUpdate = install.updatedAt
            when (install.status) {
                ExtensionInstallStatus.COMPLETED -> {
                    viewModel.trackEvent("extension_installed")
                    viewModel.postMessage("扩展安装完成")
                    viewModel.refreshExtensions(force = true)
                }
                ExtensionInstallStatus.FAILED -> {
                    viewModel.postMessage(install.error ?: "扩展安装失败")
                    viewModel.refreshExtensions(force = true)
                }
                else -> Unit
            }
        }
    }
}
