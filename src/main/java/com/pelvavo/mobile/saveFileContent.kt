/*
 * Writes text content to one of a project's files through the repository.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject

import java.io.File

internal suspend fun AppViewModel.saveFileContent(project: LuaProject, file: File, content: String) {
    repository.saveText(project, file, content)
}
