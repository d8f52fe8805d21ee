/*
 * Deletes one project file by its path relative to the project root, with forward slashes, such as
 * "src/main.lua".
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject

import java.io.File

internal data class DeleteProjectFileCall(private val viewModel: AppViewModel, private val project: LuaProject, private val file: File) { suspend operator fun invoke(): Boolean = viewModel.repository.deleteFile(project, file.relativeTo(project.root).invariantSeparatorsPath) }
