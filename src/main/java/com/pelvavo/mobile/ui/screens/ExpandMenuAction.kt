/*
 * Callable that opens a dropdown by writing true into the caller's shared expanded state.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState

private class ExpandMenuAction(private val menuExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = true
    }
}
