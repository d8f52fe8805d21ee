/*
 * Callable that closes a dropdown by writing false into the caller's shared expanded state.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState

private class CollapseMenuAction(private val menuExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
    }
}
