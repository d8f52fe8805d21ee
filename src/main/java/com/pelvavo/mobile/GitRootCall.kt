/*
 * Gets the directory Git works in for a project from the repository; the call class is private, so
 * other code goes through resolveGitRoot.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject

import java.io.File

private data class GitRootCall(private val viewModel: AppViewModel, private val project: LuaProject) { suspend operator fun invoke(): File = viewModel.repository.gitWorkingDirectory(project) }

internal suspend fun resolveGitRoot(viewModel: AppViewModel, project: LuaProject): File = GitRootCall(viewModel, project)()
