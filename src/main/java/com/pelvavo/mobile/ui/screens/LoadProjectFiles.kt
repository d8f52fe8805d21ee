/*
 * Suspending pass-through that returns the view model's file list for one project, unchanged.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.model.LuaProject

import java.io.File

internal suspend fun loadProjectFiles(
    viewModel: AppViewModel,
    project: LuaProject
): List<File> =
    viewModel.projectFiles(project)
