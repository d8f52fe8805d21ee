/*
 * Zero-argument callback that writes its fixed template string into the shared selected-template
 * state each time it runs.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectTemplateAction(private val template: String, private val selectedTemplateState: MutableState<String>) :
    Function0<Unit> {
    override fun invoke() {
        selectedTemplateState.value = template
    }
}
