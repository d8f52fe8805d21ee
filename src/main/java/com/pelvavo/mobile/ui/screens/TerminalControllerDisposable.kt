/*
 * Cleanup for a disposable effect: it detaches the terminal view currently held in state, if there
 * is one, and clears the controller's state-change callback.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.pelvavo.mobile.runtime.EmbeddedTerminalController
import com.termux.view.TerminalView

private class TerminalControllerDisposable(
    private val controller: EmbeddedTerminalController,
    private val attachedView: MutableState<TerminalView?>
) : DisposableEffectResult {
    override fun dispose() {
        val view = attachedView.value
        if (view != null) {
            controller.detach(view)
        }
        // Cleared even when no view was attached.
        controller.onStateChanged = null
    }
}
