/*
 * Checks a project's main file with the Lua validator and passes the result to the callback.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.runtime.LuaSyntaxResult

internal suspend fun AppViewModel.validateProjectAction(
    project: LuaProject,
    onFinished: (LuaSyntaxResult) -> Unit,
) {
    val result = luaValidator.validate(project.root, project.mainFile)
    onFinished(result)
}
