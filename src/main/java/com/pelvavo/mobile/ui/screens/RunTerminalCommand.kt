package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.runtime.InteractiveTerminalSession

/**
 * Submits one line to the project's terminal session. The session starts its shell with the first
 * line it gets, so the started flag is raised here first; the line is echoed into the output, which
 * the session's own output then follows.
 */
internal fun runTerminalCommand(
    project: LuaProject,
    terminalSession: InteractiveTerminalSession,
    terminalSessionStarted: MutableState<Boolean>,
    terminalOutput: MutableState<String>,
    command: String,
) {
    if (!terminalSessionStarted.value) {
        terminalSessionStarted.value = true
    }
    if (terminalSession.submit(command)) {
        terminalOutput.value = terminalOutput.value + command + "\n"
    }
}
