/*
 * Initializes Git for a project through the repository; the private call class is reached only
 * through ensureGitRepository, which returns its Boolean.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject

private data class InitializeGitCreatedCall(private val viewModel: AppViewModel, private val project: LuaProject) { suspend operator fun invoke(): Boolean = viewModel.repository.initializeGit(project) }

internal suspend fun ensureGitRepository(viewModel: AppViewModel, project: LuaProject): Boolean = InitializeGitCreatedCall(viewModel, project)()
