/*
 * Binds the view model and eleven editor state holders into a no-argument function that forwards
 * them all to refreshProjectFiles. Unlike OpenFileAction, it takes no scope, drawer or project. It
 * adds the syntax error holder and the editor reload counter.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.runtime.MutableState

import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.runtime.LuaDiagnostic

import io.github.rosemoe.sora.widget.CodeEditor

internal class RefreshProjectFilesAction(
    private val viewModel: AppViewModel,
    private val pendingAfterSave: MutableState<(() -> Unit)?>,
    private val switchGeneration: MutableState<Long>,
    private val editor: MutableState<CodeEditor?>,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val fileContent: MutableState<String?>,
    private val isSaved: MutableState<Boolean>,
    private val isSaving: MutableState<Boolean>,
    private val editRevision: MutableState<Long>,
    private val syntaxError: MutableState<LuaDiagnostic?>,
    private val editorReloadGeneration: MutableState<Int>,
) : () -> Unit {
    /**
     * Named arguments keep same-typed holders, such as canUndo and canRedo or isSaved and
     * isSaving, from being swapped silently if parameter order changes.
     */
    override fun invoke() {
        refreshProjectFiles(
            viewModel = viewModel,
            pendingAfterSave = pendingAfterSave,
            switchGeneration = switchGeneration,
            editor = editor,
            canUndo = canUndo,
            canRedo = canRedo,
            fileContent = fileContent,
            isSaved = isSaved,
            isSaving = isSaving,
            editRevision = editRevision,
            syntaxError = syntaxError,
            editorReloadGeneration = editorReloadGeneration,
        )
    }
}
