/*
 * Clears the project's project log on the IO dispatcher, then notifies onCleared.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.clearProjectLog(
    project: LuaProject,
    onCleared: () -> Unit,
) {
    withContext(Dispatchers.IO) {
        repository.clearProjectLog(project)
    }
    // Runs back on the caller's dispatcher, and is skipped if clearing throws.
    onCleared()
}
