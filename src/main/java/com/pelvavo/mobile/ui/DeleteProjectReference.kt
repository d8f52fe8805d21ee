/*
 * Function object that forwards each LuaProject it receives to the view model's deleteProject.
 */
package com.pelvavo.mobile.ui

import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.model.LuaProject

internal class DeleteProjectReference(
    private val `$receiver`: AppViewModel
) : (LuaProject) -> Unit {
    override fun invoke(project: LuaProject) {
        `$receiver`.deleteProject(project)
    }
}
