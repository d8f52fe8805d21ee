/*
 * Adapts one terminal session to a no-argument function type; each call forwards to that session's
 * interrupt.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.runtime.InteractiveTerminalSession

private class InterruptTerminalSessionAction(
    private val session: InteractiveTerminalSession,
) : () -> Unit {
    override fun invoke() {
        session.interrupt()
    }
}
