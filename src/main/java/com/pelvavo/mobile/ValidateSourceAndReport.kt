/*
 * Runs validateSource on a project file's content and forwards its syntax result to the callback.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.runtime.LuaSyntaxResult
import java.io.File

internal suspend fun AppViewModel.validateSourceAndReport(
    project: LuaProject,
    file: File,
    content: String,
    onFinished: (LuaSyntaxResult) -> Unit,
) {
    onFinished(validateSource(project, file, content))
}
