/*
 * Holds the extension catalog and per-install progress as one immutable value, so any change is
 * made by copying it.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.StudioExtension
import com.pelvavo.mobile.runtime.ExtensionInstallSnapshot
import com.pelvavo.mobile.runtime.ExtensionInstallStatus

/**
 * Defaults describe an unloaded catalog with nothing busy; totalBytes starts null while
 * downloadedBytes starts at zero.
 */
data class ExtensionUiState(
    val extensions: List<StudioExtension> = emptyList(),
    val catalogLoaded: Boolean = false,
    val isCatalogLoading: Boolean = false,
    val isBusy: Boolean = false,
    val activeExtensionId: String? = null,
    val latestExtensionId: String? = null,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long? = null,
    val downloadStage: String? = null,
    val installStatus: ExtensionInstallStatus? = null,
    val installError: String? = null,
    val installLogPath: String? = null,
    val installs: Map<String, ExtensionInstallSnapshot> = emptyMap(),
    val preparingExtensionIds: Set<String> = emptySet(),
)
