/*
 * Wraps openProjectSettings as a no-argument callback. It captures the drawer, project, view model
 * and the settings dialog's state holders, so a caller can trigger it without holding any of those
 * values.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.LuaProjectSettings
import kotlinx.coroutines.CoroutineScope

internal class OpenProjectSettingsHandler(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val project: LuaProject,
    private val viewModel: AppViewModel,
    private val settingsErrorState: MutableState<String?>,
    private val projectSettingsState: MutableState<LuaProjectSettings?>,
    private val projectPropertiesVisibleState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
// Each call passes on the same captured holders, so results land in the shared state.
openProjectSettings(scope, drawerState, project, viewModel, settingsErrorState, projectSettingsState, projectPropertiesVisibleState)
    }
}
