/*
 * Adapts runTerminalCommand to a (String) -> Unit so a terminal input can submit text as one
 * function value. The project, session and both state holders are fixed at construction. Only the
 * command varies per call and is forwarded unchanged.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.runtime.InteractiveTerminalSession

private class RunTerminalCommandAction(
    private val project: LuaProject,
    private val terminalSession: InteractiveTerminalSession,
    private val terminalSessionStarted: MutableState<Boolean>,
    private val terminalOutput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(command: String) {
        runTerminalCommand(
            project = project,
            terminalSession = terminalSession,
            terminalSessionStarted = terminalSessionStarted,
            terminalOutput = terminalOutput,
            command = command,
        )
    }
}
