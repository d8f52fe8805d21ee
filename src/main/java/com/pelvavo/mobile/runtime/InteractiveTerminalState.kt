/*
 * Running flag, directory, exit code and elapsed time for one update.
 */
package com.pelvavo.mobile.runtime

import java.io.File

data class InteractiveTerminalState(
    val running: Boolean,
    val workingDirectory: File,
    val exitCode: Int? = null,
    val elapsedMillis: Long = 0L,
)
