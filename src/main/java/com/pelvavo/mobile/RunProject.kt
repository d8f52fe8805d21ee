package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.runtime.LuaRunResult

suspend fun AppViewModel.runProject(project: LuaProject, onFinished: (LuaRunResult) -> Unit) {
    // If runner.run throws, onFinished is never called and the exception propagates.
    onFinished(runner.run(project.root, project.mainFile))
}
