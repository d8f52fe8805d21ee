/*
 * Immutable UI snapshot of a binary build's progress, logs and result; success defaults to null
 * rather than false.
 */
package com.pelvavo.mobile

data class BinaryBuildUiState(
    val projectId: String? = null,
    val isBuilding: Boolean = false,
    val progress: Float = 0f,
    val stage: String = "",
    val logs: List<String> = emptyList(),
    val completed: Boolean = false,
    val success: Boolean? = null,
    val resultMessage: String? = null
)
