/*
 * Bundles the editor screen's coroutine scope, drawer state, view model, project and shared
 * Compose state holders into one (File) -> Unit object, so a file list can be handed a single
 * function value. Each call passes every captured value, plus the chosen file, to openFile by
 * name. The MutableState holders are passed as references, so any writes openFile makes to them
 * reach the screen that owns them.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.model.LuaProject

import io.github.rosemoe.sora.widget.CodeEditor

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class OpenFileAction(
    private val scope: CoroutineScope,
    private val activeFile: MutableState<File?>,
    private val pendingFocusLine: MutableState<Int?>,
    private val editor: MutableState<CodeEditor?>,
    private val drawerState: DrawerState,
    private val switchGeneration: MutableState<Long>,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val fileContent: MutableState<String?>,
    private val isSaved: MutableState<Boolean>,
    private val isSaving: MutableState<Boolean>,
    private val editRevision: MutableState<Long>,
    private val pendingAfterSave: MutableState<(() -> Unit)?>,
    private val viewModel: AppViewModel,
    private val project: LuaProject,
) : (File) -> Unit {
    /**
     * Only the captured references are kept and nothing is cached, so each repeated or duplicate
     * call goes straight to openFile with the same holders.
     */
    override fun invoke(file: File) {
        openFile(
            scope = scope,
            activeFile = activeFile,
            pendingFocusLine = pendingFocusLine,
            editor = editor,
            drawerState = drawerState,
            switchGeneration = switchGeneration,
            canUndo = canUndo,
            canRedo = canRedo,
            fileContent = fileContent,
            isSaved = isSaved,
            isSaving = isSaving,
            editRevision = editRevision,
            pendingAfterSave = pendingAfterSave,
            viewModel = viewModel,
            project = project,
            file = file,
        )
    }
}
