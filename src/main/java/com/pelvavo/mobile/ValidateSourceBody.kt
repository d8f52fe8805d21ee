/*
 * Checks source in stages: any non-null generic validator result is returned, files other than
 * .lua or .aly reach the terminal runner only when the content matches disk, and the rest use the
 * Lua validator.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.runtime.LuaSyntaxResult
import com.pelvavo.mobile.runtime.SourceSyntaxValidator
import java.io.File

internal suspend fun AppViewModel.validateSourceBody(
    file: File,
    content: String,
    project: LuaProject,
): LuaSyntaxResult {
    SourceSyntaxValidator.validate(file, content)?.let { return it }
    if (!file.extension.equals("lua", ignoreCase = true) &&
        !file.extension.equals("aly", ignoreCase = true)
    ) {
        // A failed read gives null, which never equals content, so the runner is skipped and
        // LuaSyntaxResult(true) is returned.
        val persisted = runCatching { repository.readText(project, file) }.getOrNull()
        // Unsaved edits can't be checked by the runner, which reads the file from disk.
        if (persisted != content) {
            return LuaSyntaxResult(true)
        }
        // Runner errors are recorded under a syntax-prefixed key and produce
        // LuaSyntaxResult(true).
        return runCatching { terminalRunner.validateSyntax(project, file) }.getOrElse { error ->
            repository.recordEditorFailure(project, "syntax:${file.name}", error)
            LuaSyntaxResult(true)
        }
    }
    return luaValidator.validate(project.root, file)
}
