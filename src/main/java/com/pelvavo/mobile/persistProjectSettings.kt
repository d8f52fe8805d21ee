/*
 * Saves a project's settings through the repository and returns the project it hands back.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.LuaProjectSettings

internal suspend fun AppViewModel.persistProjectSettings(
    project: LuaProject,
    settings: LuaProjectSettings
): LuaProject {
    return repository.saveProjectSettings(project, settings)
}
