/*
 * Makes sure the project has a Git repository and resolves its root, both on the IO dispatcher. It
 * then passes the root to onReady and posts a message that says whether the repository was just
 * created.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.initializeGitRepository(onReady: (File) -> Unit, project: LuaProject) {
    val created = withContext(Dispatchers.IO) {
        ensureGitRepository(this@initializeGitRepository, project)
    }
    val repository = withContext(Dispatchers.IO) {
        resolveGitRoot(this@initializeGitRepository, project)
    }
    onReady(repository)
    postMessage(if (created) "本地 Git 仓库已初始化：${repository.absolutePath}" else "Git 仓库：${repository.absolutePath}")
}
