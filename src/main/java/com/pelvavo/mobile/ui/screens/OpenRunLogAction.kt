/*
 * Turns openRunLog into a no-argument function bound to one scope, drawer, view model and project,
 * sharing the screen's runLogDialog holder.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.model.LuaProject

import kotlinx.coroutines.CoroutineScope

internal class OpenRunLogAction(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val viewModel: AppViewModel,
    private val project: LuaProject,
    private val runLogDialog: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // These arguments are positional, so their order must match openRunLog's parameter list.
        openRunLog(scope, drawerState, viewModel, project, runLogDialog)
    }
}
