package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.runtime.InteractiveTerminalSession

/**
 * Passes rows, then columns, to session.resize exactly as received (InlineTerminalField's onResize order).
 */
private class ResizeTerminalAction(
    private val session: InteractiveTerminalSession,
) : (Int, Int) -> Unit {
    // The Boolean result of resize is dropped.
    override fun invoke(rows: Int, columns: Int) {
        session.resize(rows, columns)
    }
}
