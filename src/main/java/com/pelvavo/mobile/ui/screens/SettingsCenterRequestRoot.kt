/*
 * Requests root access through RootAccessManager, then on the main thread stores the result,
 * clears the requesting flag and calls onRootGranted only when access was granted.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withContext

internal class SettingsCenterRequestRoot(
    private val settingsContext: android.content.Context,
    private val onRootGranted: () -> Unit,
    private val rootStatus: MutableState<com.pelvavo.mobile.data.RootAccessStatus>,
    private val rootRequesting: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        val status = com.pelvavo.mobile.data.RootAccessManager.request(settingsContext)
        // Main.immediate runs inline when already on the main thread, avoiding an extra dispatch.
        withContext(kotlinx.coroutines.Dispatchers.Main.immediate) {
            rootStatus.value = status
            rootRequesting.value = false
            if (status.granted) onRootGranted()
        }
    }
}
