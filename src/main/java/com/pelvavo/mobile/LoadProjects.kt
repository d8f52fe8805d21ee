/*
 * Suspending callable that loads Lua projects and legacy-and-Lua project candidates from the view
 * model's repository and returns them as one pair.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.LegacyAndLuaProjectCandidate
import com.pelvavo.mobile.model.LuaProject

internal class LoadProjects(
    private val seedStarter: Boolean,
    private val viewModel: AppViewModel
) {
    suspend operator fun invoke(): Pair<List<LuaProject>, List<LegacyAndLuaProjectCandidate>> {
        // Seeding runs before listing, so any starter project it adds is included in the returned
        // list.
        if (seedStarter) viewModel.repository.ensureStarterProject()
        return viewModel.repository.listProjects() to viewModel.repository.legacyAndLuaProjects()
    }
}
