/*
 * Hands creation of a project file with its content to the repository.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject

internal fun AppViewModel.createProjectFileEntry(
    project: LuaProject,
    relativePath: String,
    content: String,
) = repository.createFile(project, relativePath, content)
