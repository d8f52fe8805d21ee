/*
 * Holds one immutable record of an extension's install progress, as written to
 * ExtensionInstallStateStore.
 */
package com.pelvavo.mobile.runtime

data class ExtensionInstallSnapshot(
    val extensionId: String,
    val status: ExtensionInstallStatus,
    val stage: String,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long? = null,
    val error: String? = null,
    val logPath: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /**
     * True only for the four in-progress statuses; PAUSED, CANCELLED, FAILED and COMPLETED give
     * false.
     */
    val isActive: Boolean
        get() = status in setOf(
            ExtensionInstallStatus.WAITING,
            ExtensionInstallStatus.DOWNLOADING,
            ExtensionInstallStatus.VERIFYING,
            ExtensionInstallStatus.INSTALLING,
        )
}
