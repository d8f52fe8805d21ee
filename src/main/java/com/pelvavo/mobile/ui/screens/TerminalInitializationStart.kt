/*
 * Starts Debian-mode terminal initialization and copies each progress update into Compose state on
 * the main thread. Completion clears the initializing flag and then calls onComplete; an error
 * clears the flag without calling it.
 */
package com.pelvavo.mobile.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.pelvavo.mobile.runtime.TerminalInitialization
import com.pelvavo.mobile.runtime.TerminalInitializationMode
import com.pelvavo.mobile.runtime.TerminalInitializationProgress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun startTerminalInitialization(
    context: Context,
    scope: CoroutineScope,
    onComplete: () -> Unit,
    progress: MutableState<TerminalInitializationProgress?>,
    initializing: MutableState<Boolean>
) {
    // Progress updates may arrive off the main thread; state is updated on the main dispatcher.
    TerminalInitialization.initialize(context, TerminalInitializationMode.DEBIAN) { update ->
        scope.launch(Dispatchers.Main.immediate) {
            progress.value = update
            // complete is checked before error, so an update that has both still calls onComplete.
            if (update.complete) {
                initializing.value = false
                onComplete()
            } else if (update.error != null) {
                // The failed update stays in progress, so its error can still be read there.
                initializing.value = false
            }
        }
    }
}
