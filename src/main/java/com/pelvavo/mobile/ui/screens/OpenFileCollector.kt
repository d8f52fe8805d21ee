/*
 * Reacts to each file emitted by a flow by showing it in the editor. A file counts only if it is a
 * regular file under the project root. If it is already the active file, the editor is reset so it
 * reloads that file; otherwise the file is handed to openFile. The class keeps no state of its own
 * and only writes to the Compose state holders it is given, so everything reading those holders
 * sees the change.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.runtime.LuaDiagnostic
import io.github.rosemoe.sora.widget.CodeEditor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class OpenFileCollector(
    private val project: LuaProject,
    private val viewModel: AppViewModel,
    private val filesState: MutableState<List<File>>,
    private val activeFileState: MutableState<File?>,
    private val pendingAfterSaveState: MutableState<(() -> Unit)?>,
    private val switchGenerationState: MutableState<Long>,
    private val editorState: MutableState<CodeEditor?>,
    private val fileContentState: MutableState<String?>,
    private val isSavedState: MutableState<Boolean>,
    private val isSavingState: MutableState<Boolean>,
    private val editRevisionState: MutableState<Long>,
    private val syntaxErrorState: MutableState<LuaDiagnostic?>,
    private val editorReloadGenerationState: MutableState<Int>,
    private val scope: CoroutineScope,
    private val pendingFocusLineState: MutableState<Int?>,
    private val drawerState: DrawerState,
    private val canUndoState: MutableState<Boolean>,
    private val canRedoState: MutableState<Boolean>
) : FlowCollector<File> {
    /**
     * Paths are compared in canonical form, so '..' segments and links are resolved first. Adding
     * the separator to the root rejects the root itself and any sibling that shares its prefix:
     * with root /p/app, the file /p/app2/a.lua is skipped. The reload branch clears the editor and
     * its content, marks the file as saved, drops any pending after-save action and increments
     * both generation counters.
     */
    override suspend fun emit(file: File) {
// Only regular files inside the project root are handled.
if (file.canonicalPath.startsWith(project.root.canonicalPath + File.separator) && file.isFile) {
// Refresh the file list when the file is not known yet.
if (filesState.value.none { it.canonicalPath == file.canonicalPath }) filesState.value = viewModel.projectFiles(project)
// The active file is reloaded from disk; any other file is opened.
if (activeFileState.value?.canonicalPath == file.canonicalPath) { pendingAfterSaveState.value = null; switchGenerationState.value += 1; editorState.value = null; fileContentState.value = null; isSavedState.value = true; isSavingState.value = false; editRevisionState.value = 0L; syntaxErrorState.value = null; editorReloadGenerationState.value += 1 } else openFile(scope, activeFileState, pendingFocusLineState, editorState, drawerState, switchGenerationState, canUndoState, canRedoState, fileContentState, isSavedState, isSavingState, editRevisionState, pendingAfterSaveState, viewModel, project, file)
}
    }
}
