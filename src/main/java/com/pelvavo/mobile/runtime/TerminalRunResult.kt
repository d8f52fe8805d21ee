/*
 * Holds the outcome of one terminal run or NDK build. Callers set the language label after
 * construction, and asLogText renders everything as key=value lines followed by the trimmed
 * output.
 */
package com.pelvavo.mobile.runtime

data class TerminalRunResult(
    val success: Boolean,
    val output: String,
    val elapsedMillis: Long,
    val timedOut: Boolean = false,
    val exitCode: Int? = null
) {
    internal var projectLanguageLabel: String = "terminal"

    /**
     * The two status lines are independent, so a run built with timedOut=true and success=false
     * logs both status=timeout and status=failed.
     */
    fun asLogText(): String = buildString {
        appendLine("CalneVia Studio terminal run")
        appendLine("language=$projectLanguageLabel")
        appendLine("exit_code=${exitCode ?: "-"}")
        appendLine("elapsed_ms=$elapsedMillis")
        if (timedOut) appendLine("status=timeout")
        appendLine(if (success) "status=success" else "status=failed")
        if (output.isNotBlank()) {
            appendLine()
            append(output.trimEnd())
        }
    }
}
