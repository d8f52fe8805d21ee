/*
 * Wraps openRunLog as a no-argument callback that captures the drawer, view model, project and the
 * run-log dialog's text holder, and passes them on unchanged with each call.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.model.LuaProject
import kotlinx.coroutines.CoroutineScope

internal class OpenRunLogHandler(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val viewModel: AppViewModel,
    private val project: LuaProject,
    private val runLogDialogState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
openRunLog(scope, drawerState, viewModel, project, runLogDialogState)
    }
}
