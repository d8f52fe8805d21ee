package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.runtime.InteractiveTerminalSession

/**
 * Passes columns, then rows, to session.resize exactly as received.
 */
private class ResizeTerminalAction(
    private val session: InteractiveTerminalSession,
) : (Int, Int) -> Unit {
    // The Boolean result of resize is dropped.
    override fun invoke(columns: Int, rows: Int) {
        session.resize(columns, rows)
    }
}
