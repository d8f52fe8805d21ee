/*
 * Shows a source stage label by writing it into the message state.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState

internal fun reportSourceStage(stage: String, sourceMessage: MutableState<String>) {
    sourceMessage.value = stage
}
