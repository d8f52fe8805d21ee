package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.runtime.LuaRunResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.runProject(project: LuaProject, onFinished: (LuaRunResult) -> Unit) {
    // If runner.run throws, onFinished is never called and the exception propagates.
    val result = runner.run(project.root, project.mainFile)
    // The run log (运行日志) keeps the run's status, output and error, as terminal runs keep theirs.
    val log = "success=${result.success}\nelapsedMs=${result.elapsedMillis}\n" + (result.output + listOfNotNull(result.error)).joinToString("\n")
    withContext(Dispatchers.IO) { repository.writeRunLog(project, log) }
    onFinished(result)
}
