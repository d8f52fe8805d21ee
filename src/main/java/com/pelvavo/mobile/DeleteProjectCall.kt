/*
 * Deletes a whole project through the view model's repository and returns its Boolean result.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject

internal data class DeleteProjectCall(private val viewModel: AppViewModel, private val project: LuaProject) { suspend operator fun invoke(): Boolean = viewModel.repository.deleteProject(project) }
