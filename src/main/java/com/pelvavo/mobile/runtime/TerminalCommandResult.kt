/*
 * Result of a terminal command: its output, working directory, exit code and elapsed milliseconds.
 */
package com.pelvavo.mobile.runtime

import java.io.File

data class TerminalCommandResult(
    val output: String,
    val workingDirectory: File,
    val exitCode: Int,
    val elapsedMillis: Long,
)
