/*
 * Imports a project from a Uri through the view model's repository and returns it.
 */
package com.pelvavo.mobile

import android.net.Uri

import com.pelvavo.mobile.model.LuaProject

internal data class ImportProjectCall(private val viewModel: AppViewModel, private val uri: Uri) { suspend operator fun invoke(): LuaProject = viewModel.repository.importProject(uri) }
