/*
 * Renames a project file, passing its path relative to the project root with forward slashes.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject
import java.io.File

suspend fun AppViewModel.renameProjectFileEntry(project: LuaProject, file: File, newRelativePath: String): File =
    repository.renameFile(project, file.relativeTo(project.root).invariantSeparatorsPath, newRelativePath)
