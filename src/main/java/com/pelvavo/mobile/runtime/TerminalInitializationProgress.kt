/*
 * Immutable snapshot of setup state: step, detail, progress fraction, logs, completion and error.
 */
package com.pelvavo.mobile.runtime

data class TerminalInitializationProgress(
    val step: String,
    val detail: String,
    val progress: Float,
    val logs: List<String>,
    val complete: Boolean = false,
    val error: String? = null
)
