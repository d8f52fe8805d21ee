/*
 * Holds an immutable snapshot of APK build progress.
 */
package com.pelvavo.mobile

/**
 * success is nullable, so its null default is distinct from false.
 */
data class ApkBuildUiState(
    val projectId: String? = null,
    val isBuilding: Boolean = false,
    val progress: Float = 0f,
    val stage: String = "",
    val logs: List<String> = emptyList(),
    val canCancel: Boolean = false,
    val completed: Boolean = false,
    val success: Boolean? = null,
    val resultMessage: String? = null
)
