/*
 * Packages what openProjectSettings needs into a no-argument function object, so a menu item can
 * trigger it without building a lambda. The error, settings and visibility holders are passed as
 * references, so anything openProjectSettings stores in them reaches the composing screen.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.LuaProjectSettings

import kotlinx.coroutines.CoroutineScope

internal class OpenProjectSettingsAction(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val project: LuaProject,
    private val viewModel: AppViewModel,
    private val settingsError: MutableState<String?>,
    private val projectSettings: MutableState<LuaProjectSettings?>,
    private val projectPropertiesVisible: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Named arguments keep the three MutableState holders from being swapped if the parameter
     * order changes.
     */
    override fun invoke() {
        openProjectSettings(
            scope = scope,
            drawerState = drawerState,
            project = project,
            viewModel = viewModel,
            settingsError = settingsError,
            projectSettings = projectSettings,
            projectPropertiesVisible = projectPropertiesVisible,
        )
    }
}
