/*
 * Writes a source progress value into the shared Compose state, unchanged.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState

internal fun reportSourceProgress(progress: Float, sourceProgress: MutableState<Float>) {
    sourceProgress.value = progress
}
