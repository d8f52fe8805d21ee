/*
 * Asks the view model's repository to export the project's source as an archive file.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject

import java.io.File

internal data class ExportSourceArchiveCall(private val viewModel: AppViewModel, private val project: LuaProject) { suspend operator fun invoke(): File = viewModel.repository.exportSourceArchive(project) }
