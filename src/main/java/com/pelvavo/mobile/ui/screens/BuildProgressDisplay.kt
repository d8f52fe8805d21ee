/*
 * Holds an immutable snapshot of a build's progress, stage, logs and outcome, together with the
 * cancel and dismiss callbacks for a screen to invoke.
 */
package com.pelvavo.mobile.ui.screens

internal data class BuildProgressDisplay(
    val title: String,
    val progress: Float,
    val stage: String,
    val logs: List<String>,
    val canCancel: Boolean,
    val onCancel: () -> Unit,
    val completed: Boolean,
    val success: Boolean?,
    val resultMessage: String?,
    val onDismiss: () -> Unit
)
