/*
 * Wraps openFile as a plain (File) -> Unit callback. The handler captures the scope, project, view
 * model and the editor's state holders once. Each call passes them on with the chosen file, in the
 * same argument order that OpenFileCollector uses for a file that is not already active.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.model.LuaProject
import io.github.rosemoe.sora.widget.CodeEditor
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class OpenFileHandler(
    private val scope: CoroutineScope,
    private val activeFileState: MutableState<File?>,
    private val pendingFocusLineState: MutableState<Int?>,
    private val editorState: MutableState<CodeEditor?>,
    private val drawerState: DrawerState,
    private val switchGenerationState: MutableState<Long>,
    private val canUndoState: MutableState<Boolean>,
    private val canRedoState: MutableState<Boolean>,
    private val fileContentState: MutableState<String?>,
    private val isSavedState: MutableState<Boolean>,
    private val isSavingState: MutableState<Boolean>,
    private val editRevisionState: MutableState<Long>,
    private val pendingAfterSaveState: MutableState<(() -> Unit)?>,
    private val viewModel: AppViewModel,
    private val project: LuaProject
) : (File) -> Unit {
    override fun invoke(file: File) {
// Unlike OpenFileCollector, this path makes no project-root or active-file check of its own before
// calling openFile.
openFile(scope, activeFileState, pendingFocusLineState, editorState, drawerState, switchGenerationState, canUndoState, canRedoState, fileContentState, isSavedState, isSavingState, editRevisionState, pendingAfterSaveState, viewModel, project, file)
    }
}
