/*
 * Passes the chosen candidates to the repository to take over and returns the resulting Lua
 * projects.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.LegacyAndLuaProjectCandidate
import com.pelvavo.mobile.model.LuaProject

internal suspend fun AppViewModel.takeOverLegacyAndLuaProjectsResult(
    candidates: List<LegacyAndLuaProjectCandidate>,
): List<LuaProject> = repository.takeOverLegacyAndLuaProjects(candidates)
