/*
 * Builds the project editor: a drawer with the file tree, a header with actions, a sora
 * CodeEditor, an optional web preview and inline terminal, a status bar and an AI panel, plus the
 * dialogs they open. The editor state is a set of MutableStates created in WorkbenchScreen and
 * handed to the top-level helpers (saveEditorFile, openFile, refreshProjectFiles,
 * resetEditorState), which change them in a fixed order. switchGeneration and editRevision let
 * late results of a file read or a save be recognised as stale. pendingAfterSave holds one action,
 * such as switching files or leaving, that waits for the current save and runs only if it
 * succeeds. pendingFocusLine holds a line to jump to until the matching file's text is in the
 * editor.
 */
package com.pelvavo.mobile.ui.screens

import android.graphics.Typeface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.MobilePreviewActivity
import com.pelvavo.mobile.editor.LuaEditorSupport
import com.pelvavo.mobile.editor.SourceFormatter
import com.pelvavo.mobile.initializeGitRepository
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.LuaProjectSettings
import com.pelvavo.mobile.model.ProjectSearchMatch
import com.pelvavo.mobile.runtime.LuaDiagnostic
import com.pelvavo.mobile.ui.AiPanelLayout
import com.pelvavo.mobile.ui.AiPanelLayoutSettings
import com.pelvavo.mobile.ui.theme.StudioError
import com.pelvavo.mobile.ui.theme.StudioWhite
import com.pelvavo.mobile.ui.theme.studioAccent
import com.pelvavo.mobile.ui.theme.studioBackground
import com.pelvavo.mobile.ui.theme.studioBorder
import com.pelvavo.mobile.ui.theme.studioDialogSurface
import com.pelvavo.mobile.ui.theme.studioMuted
import com.pelvavo.mobile.ui.theme.studioSuccess
import com.pelvavo.mobile.ui.theme.studioSurface
import com.pelvavo.mobile.ui.theme.studioText
import io.github.rosemoe.sora.event.ContentChangeEvent
import io.github.rosemoe.sora.event.PublishSearchResultEvent
import io.github.rosemoe.sora.lang.EmptyLanguage
import io.github.rosemoe.sora.widget.CodeEditor
import io.github.rosemoe.sora.widget.EditorSearcher
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Colours of the inline run terminal, the same greys and blue as the full terminal screen. */
internal val WorkbenchTerminalMuted = Color(0xFF9AA3B2)
internal val WorkbenchTerminalBlue = Color(0xFF8AB4FF)
/**
 * Used only by the inline terminal panel below: the dark background and the light text on it.
 */
private val WorkbenchTerminalCanvas = Color(0xFF0D0F12)
private val WorkbenchTerminalText = Color(0xFFF0F2F5)

/** One button of the editor's action strip. */
internal data class WorkbenchActionStripAction(
    val label: String,
    val onClick: () -> Unit,
)

/**
 * Centres one action's label; maxLines = 1 keeps every chip of the scrolling strip one line tall.
 */
@Composable
internal fun WorkbenchActionStripLabel(action: WorkbenchActionStripAction) {
    Box(contentAlignment = Alignment.Center) {
        Text(action.label, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/** The drawer menu labels, read by ProjectDrawerMenuItems.java. */
internal object WorkbenchScreenLabels {
    @JvmField
    val renameLabel: @Composable () -> Unit = renameText

    @JvmField
    val deleteLabel: @Composable () -> Unit = deleteText
}

/**
 * The first port the terminal runner tries for a PHP project's development server: 18000 plus an
 * offset in 0..999 taken from the project folder name.
 */
internal fun webPreviewPort(project: LuaProject): Int =
    18_000 + ((project.root.name.hashCode() and 0x7fffffff) % 1_000)

/**
 * The icon on each tree row that opens that row's action menu.
 */
@Composable
internal fun ProjectNodeMenuIcon() {
    fileActionsIcon()
}

/** A directory toggles its expansion; a file is handed to onFileClick. */
internal fun projectNodeClick(
    node: ProjectTreeNode,
    onFileClick: (File) -> Unit,
    expandedDirectories: MutableState<Set<String>>,
) {
    // A directory's expansion is a set of relative paths; a new set is assigned instead of
    // changing one in place, so Compose sees the change. Example: {"src"} and a tap on "src" gives
    // {}, a second tap gives {"src"} again.
    if (node.isDirectory) {
        val expanded = expandedDirectories.value
        expandedDirectories.value = if (node.relativePath in expanded) expanded - node.relativePath else expanded + node.relativePath
    } else {
        // A node with no file does nothing when tapped.
        node.file?.let(onFileClick)
    }
}

/**
 * Builds the select action for this node and calls it at once.
 */
internal fun openActionMenu(node: ProjectTreeNode, actionNode: MutableState<ProjectTreeNode?>) {
    ProjectDrawerSelectNode(node, actionNode)()
}

/**
 * Builds the clear action and calls it at once.
 */
internal fun closeActionMenu(actionNode: MutableState<ProjectTreeNode?>) {
    ProjectDrawerClearActionNode(actionNode)()
}

@Composable
internal fun ColumnScope.actionMenuItems(
    node: ProjectTreeNode,
    renameNode: MutableState<ProjectTreeNode?>,
    renameText: MutableState<String>,
    actionNode: MutableState<ProjectTreeNode?>,
    deleteNode: MutableState<ProjectTreeNode?>,
) {
    // Calls the menu-items object as a composable from inside this ColumnScope, passing the
    // current composer.
    ProjectDrawerMenuItems(renameNode, node, renameText, actionNode, deleteNode).invoke(this, currentComposer, 0)
}

/**
 * Saves the editor's text to file. isSaved turns true only when no edit came in while saving; after
 * a successful save the action waiting in pendingAfterSave runs once.
 */
internal fun saveEditorFile(
    viewModel: AppViewModel,
    project: LuaProject,
    file: File,
    editor: MutableState<CodeEditor?>,
    isSaved: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    editRevision: MutableState<Long>,
    pendingAfterSave: MutableState<(() -> Unit)?>,
    onSaved: (File, String) -> Unit = { _, _ -> },
) {
    // Without an editor there is no text to write; isSaving is left untouched and no callback
    // runs.
    val text = editor.value?.text?.toString() ?: return
    // Takes the edit count now. If it is 4 here and the user types during the save so it becomes
    // 5, the check below leaves isSaved false and the file still shows as unsaved.
    val revision = editRevision.value
    isSaving.value = true
    // The callback clears isSaving whether the save succeeded or failed.
    viewModel.saveFile(project, file, text) { saved ->
        isSaving.value = false
        if (saved) {
            // isSaved turns true only if no edit arrived while saving.
            if (editRevision.value == revision) isSaved.value = true
            // onSaved gets the text that was written, even when newer edits arrived meanwhile;
            // WorkbenchScreen uses it to check that text.
            onSaved(file, text)
            // The waiting action is read and cleared before it runs, so an action that queues its
            // own pendingAfterSave, as openFile does, is not wiped out afterwards.
            val next = pendingAfterSave.value
            pendingAfterSave.value = null
            next?.invoke()
        } else {
            // After a failed save the waiting action is dropped: a file switch or a back
            // navigation does not happen and the unsaved text stays on screen.
            pendingAfterSave.value = null
        }
    }
}

/**
 * Switches the editor to file. Unsaved edits of the current file are saved first: the switch waits
 * in pendingAfterSave until the save is done. The screen loads the text of the new file.
 */
internal fun openFile(
    scope: CoroutineScope,
    activeFile: MutableState<File?>,
    pendingFocusLine: MutableState<Int?>,
    editor: MutableState<CodeEditor?>,
    drawerState: DrawerState,
    switchGeneration: MutableState<Long>,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
    fileContent: MutableState<String?>,
    isSaved: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    editRevision: MutableState<Long>,
    pendingAfterSave: MutableState<(() -> Unit)?>,
    viewModel: AppViewModel,
    project: LuaProject,
    file: File,
) {
    // Canonical paths are compared, so two spellings of one file count as the same and only close
    // the drawer.
    if (activeFile.value?.canonicalPath == file.canonicalPath) {
        scope.launch { closeDrawer(drawerState) }
        return
    }
    // The editor state is reset before activeFile changes, so the loading effect finds fileContent
    // null and reads the new file; an older read is made stale by the new switchGeneration.
    val switchToFile: () -> Unit = {
        resetEditorState(switchGeneration, editor, canUndo, canRedo, fileContent, isSaved, isSaving, editRevision)
        activeFile.value = file
        scope.launch { closeDrawer(drawerState) }
    }
    // A switch waits for a save only when there is an active file with unsaved edits and a live
    // editor; otherwise it happens at once.
    val current = activeFile.value
    if (current != null && !isSaved.value && editor.value != null) {
        // The switch replaces whatever action was waiting. If a save is already running, that
        // save's callback picks up this action when it finishes, so no second save starts.
        pendingAfterSave.value = switchToFile
        if (!isSaving.value) {
            saveEditorFile(viewModel, project, current, editor, isSaved, isSaving, editRevision, pendingAfterSave)
        }
    } else {
        switchToFile()
    }
}

/** Closes the drawer, loads the project settings and shows them in place of the properties. */
internal fun openProjectSettings(
    scope: CoroutineScope,
    drawerState: DrawerState,
    project: LuaProject,
    viewModel: AppViewModel,
    settingsError: MutableState<String?>,
    projectSettings: MutableState<LuaProjectSettings?>,
    projectPropertiesVisible: MutableState<Boolean>,
) {
    // All steps run in order in one coroutine: the drawer is closed first, then the properties
    // dialog is hidden so both dialogs never show together.
    scope.launch {
        closeDrawer(drawerState)
        projectPropertiesVisible.value = false
        // The old error is cleared so that the dialog starts without it.
        settingsError.value = null
        // A failed load leaves projectSettings as it was, so no settings dialog opens; the error
        // text is kept and also posted as a message.
        runCatching { viewModel.loadProjectSettings(project) }
            .onSuccess { projectSettings.value = it }
            .onFailure {
                settingsError.value = it.message
                viewModel.postMessage("读取项目设置失败：${it.message}")
            }
    }
}

/** Closes the drawer and shows the project's run log. */
internal fun openRunLog(
    scope: CoroutineScope,
    drawerState: DrawerState,
    viewModel: AppViewModel,
    project: LuaProject,
    runLogDialog: MutableState<String?>,
) {
    // Setting runLogDialog to any string, even an empty one, opens the log dialog in
    // WorkbenchScreen; null closes it.
    scope.launch {
        closeDrawer(drawerState)
        runLogDialog.value = viewModel.readRunLog(project)
    }
}

/**
 * Drops the editor's state so that the file list and the active file are read again from disk:
 * the screen reloads both when editorReloadGeneration changes.
 */
internal fun refreshProjectFiles(
    viewModel: AppViewModel,
    pendingAfterSave: MutableState<(() -> Unit)?>,
    switchGeneration: MutableState<Long>,
    editor: MutableState<CodeEditor?>,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
    fileContent: MutableState<String?>,
    isSaved: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    editRevision: MutableState<Long>,
    syntaxError: MutableState<LuaDiagnostic?>,
    editorReloadGeneration: MutableState<Int>,
) {
    // A switch that waited for a save is dropped first, so it cannot run after the editor state is
    // cleared.
    pendingAfterSave.value = null
    // Edits not yet saved are no longer tracked after this reset; unlike openFile, nothing is
    // saved first.
    resetEditorState(switchGeneration, editor, canUndo, canRedo, fileContent, isSaved, isSaving, editRevision)
    syntaxError.value = null
    // Bumping the generation restarts the file-list effect and the file-read effect and makes
    // WorkbenchCodeEditor set its text again.
    editorReloadGeneration.value += 1
}

/**
 * Forgets the open file's editor: a new switch generation, no editor and no undo history, no text
 * until it is loaded again, nothing unsaved.
 */
private fun resetEditorState(
    switchGeneration: MutableState<Long>,
    editor: MutableState<CodeEditor?>,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
    fileContent: MutableState<String?>,
    isSaved: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    editRevision: MutableState<Long>,
) {
    // A read already in progress compares this counter with the value it took at its start and
    // throws its result away when they differ.
    switchGeneration.value += 1
    // With no editor, the focus effect waits until the view for the new text reports itself.
    editor.value = null
    canUndo.value = false
    canRedo.value = false
    fileContent.value = null
    // With no text loaded there is nothing to save, so the save button and status show saved.
    isSaved.value = true
    isSaving.value = false
    editRevision.value = 0L
}

/** Tree rows for the editable files: folders first, then files, each level sorted by name. */
private fun projectTreeNodes(root: File, files: List<File>, expanded: Set<String>): List<ProjectTreeNode> {
    // Folders come only from the parent paths of files, so an empty folder never appears in the
    // tree.
    val directories = sortedSetOf<String>()
    // Paths use '/' on every platform, because the folder logic below splits on '/'.
    val relativeFiles = files.map { it.relativeTo(root).invariantSeparatorsPath to it }
    // Every ancestor of every file is added: "src/net/a.lua" adds "src/net" and then "src".
    relativeFiles.forEach { (path, _) ->
        var parent = path.substringBeforeLast('/', "")
        while (parent.isNotEmpty()) {
            directories += parent
            parent = parent.substringBeforeLast('/', "")
        }
    }
    // Builds the rows of one folder level; depth is the indent level, 0 for the project root.
    fun children(parent: String, depth: Int): List<ProjectTreeNode> {
        // The root level uses an empty prefix, so every path passes the startsWith test there.
        val prefix = if (parent.isEmpty()) "" else "$parent/"
        // Keeps only the folder's direct children: with prefix "src/", "src/net" stays and
        // "src/net/io" goes, since a '/' is left after the prefix. The sorted set orders folders
        // by plain string order.
        val folders = directories.filter { it.startsWith(prefix) && '/' !in it.removePrefix(prefix) }
        // Files are ordered by lowercase name, so "B.lua" sorts between "a.lua" and "c.lua".
        val leaves = relativeFiles.filter { (path, _) -> path.startsWith(prefix) && '/' !in path.removePrefix(prefix) }
            .sortedBy { it.first.lowercase() }
        return folders.flatMap { folder ->
            val node = ProjectTreeNode(folder, folder.substringAfterLast('/'), depth, true, File(root, folder))
            // Only an expanded folder adds its children, right after its own row, one level
            // deeper.
            if (folder in expanded) listOf(node) + children(folder, depth + 1) else listOf(node)
        } + leaves.map { (path, file) -> ProjectTreeNode(path, file.name, depth, false, file) }
    }
    // The result is the flat list of visible rows in display order, ready for a LazyColumn.
    return children("", 0)
}

/**
 * Holds all of the editor's state and wires the helpers above to the UI. States remembered with
 * project.id start fresh when another project is shown, while those remembered with no key (menu,
 * dialogs, search) keep their values across that change.
 */
@Composable
fun WorkbenchScreen(project: LuaProject, model: AppViewModel, onBackToProjects: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val files = remember(project.id) { mutableStateOf<List<File>>(emptyList()) }
    val activeFile = remember(project.id) { mutableStateOf<File?>(null) }
    val pendingFocusLine = remember(project.id) { mutableStateOf<Int?>(null) }
    val editor = remember(project.id) { mutableStateOf<CodeEditor?>(null) }
    val switchGeneration = remember(project.id) { mutableStateOf(0L) }
    val canUndo = remember(project.id) { mutableStateOf(false) }
    val canRedo = remember(project.id) { mutableStateOf(false) }
    val fileContent = remember(project.id) { mutableStateOf<String?>(null) }
    val isSaved = remember(project.id) { mutableStateOf(true) }
    val isSaving = remember(project.id) { mutableStateOf(false) }
    val editRevision = remember(project.id) { mutableStateOf(0L) }
    val pendingAfterSave = remember(project.id) { mutableStateOf<(() -> Unit)?>(null) }
    val syntaxError = remember(project.id) { mutableStateOf<LuaDiagnostic?>(null) }
    val editorReloadGeneration = remember(project.id) { mutableStateOf(0) }
    val runLogDialog = remember(project.id) { mutableStateOf<String?>(null) }
    val settingsError = remember(project.id) { mutableStateOf<String?>(null) }
    val projectSettings = remember(project.id) { mutableStateOf<LuaProjectSettings?>(null) }
    val projectPropertiesVisible = remember(project.id) { mutableStateOf(false) }
    var settingsSaving by remember(project.id) { mutableStateOf(false) }
    var editorLogDialog by remember(project.id) { mutableStateOf<String?>(null) }
    var projectLogDialog by remember(project.id) { mutableStateOf<String?>(null) }
    var gitRoot by remember(project.id) { mutableStateOf<File?>(null) }
    // Visibility of the menu, dialogs and search is remembered with no key, so these stay open
    // across a change of project.
    var menuExpanded by remember { mutableStateOf(false) }
    var newFileVisible by remember { mutableStateOf(false) }
    var jumpVisible by remember { mutableStateOf(false) }
    // null: hidden; false: search; true: search and replace.
    var searchMode by remember { mutableStateOf<Boolean?>(null) }
    // Number of matches shown in the search dialog; it is counted separately from the editor's own
    // searcher.
    var matchedCount by remember { mutableStateOf(0) }
    var globalSearchVisible by remember { mutableStateOf(false) }
    var globalResults by remember(project.id) { mutableStateOf<List<ProjectSearchMatch>>(emptyList()) }
    var globalSearching by remember { mutableStateOf(false) }
    var terminalVisible by remember(project.id) { mutableStateOf(false) }
    val terminalOutput = remember(project.id) { mutableStateOf("") }
    val terminalSessionStarted = remember(project.id) { mutableStateOf(false) }
    var terminalCommandRunning by remember(project.id) { mutableStateOf(false) }
    // Projects that run in the terminal get their own shell for the lines typed in the inline terminal.
    val terminalSession = remember(project.id) {
        if (!project.language.supportsTerminalRun) null
        else model.projectTerminalSession(project, { terminalOutput.value += it }, { terminalCommandRunning = it.running })
    }
    // Closes the shell when the session object changes or the screen leaves composition.
    DisposableEffect(terminalSession) { onDispose { terminalSession?.close() } }
    // A web project's development server runs in that shell; the preview shows its page.
    var webPreviewUrl by remember(project.id) { mutableStateOf<String?>(null) }
    var webPreviewGeneration by remember(project.id) { mutableStateOf(0) }
    var terminalInput by remember { mutableStateOf("") }
    var running by remember(project.id) { mutableStateOf(false) }
    var aiPanelVisible by remember { mutableStateOf(false) }
    var textMateReady by remember { mutableStateOf(false) }
    val terminalFocus = remember { FocusRequester() }
    val apkBuildState by model.apkBuildUiState.collectAsState()
    val binaryBuildState by model.binaryBuildUiState.collectAsState()
    // Dark when the background colour's luminance is under one half; this picks the editor colour
    // scheme.
    val darkTheme = studioBackground.luminance() < 0.5f

    // Built once per project and model, so the drawer and dialogs get stable callbacks that share
    // the same states.
    val openFileHandler = remember(project, model) {
        OpenFileHandler(scope, activeFile, pendingFocusLine, editor, drawerState, switchGeneration, canUndo, canRedo, fileContent, isSaved, isSaving, editRevision, pendingAfterSave, model, project)
    }
    val openFileAction = remember(project, model) {
        OpenFileAction(scope, activeFile, pendingFocusLine, editor, drawerState, switchGeneration, canUndo, canRedo, fileContent, isSaved, isSaving, editRevision, pendingAfterSave, model, project)
    }
    // Keyed only on model: it works on the state objects alone and takes no project.
    val refreshFiles = remember(model) {
        RefreshProjectFilesAction(model, pendingAfterSave, switchGeneration, editor, canUndo, canRedo, fileContent, isSaved, isSaving, editRevision, syntaxError, editorReloadGeneration)
    }
    val openRunLogFromDrawer = remember(project, model) { OpenRunLogAction(scope, drawerState, model, project, runLogDialog) }
    val openRunLogFromMenu = remember(project, model) { OpenRunLogHandler(scope, drawerState, model, project, runLogDialog) }
    val openSettingsFromDrawer = remember(project, model) {
        OpenProjectSettingsAction(scope, drawerState, project, model, settingsError, projectSettings, projectPropertiesVisible)
    }
    val openSettingsFromMenu = remember(project, model) {
        OpenProjectSettingsHandler(scope, drawerState, project, model, settingsError, projectSettings, projectPropertiesVisible)
    }

    // Runs afterSave right away when nothing can be saved, or when the file is already saved. With
    // no afterSave the file is written even when it shows as saved, so the save button always
    // writes.
    fun saveActive(afterSave: (() -> Unit)? = null) {
        val file = activeFile.value
        if (file == null || editor.value == null || (isSaved.value && afterSave != null)) {
            afterSave?.invoke()
            return
        }
        // Replaces any action that was already waiting for a save.
        pendingAfterSave.value = afterSave
        // After a successful save the written text is checked and the result fills or clears the
        // error banner.
        saveEditorFile(model, project, file, editor, isSaved, isSaving, editRevision, pendingAfterSave) { savedFile, text ->
            model.validateFile(project, savedFile, text) { result -> syntaxError.value = result.diagnostic }
        }
    }

    // Example: success after 42 ms gives the completion label followed by "（42 ms）".
    fun runStatus(success: Boolean, elapsedMillis: Long) = if (success) "运行完成（$elapsedMillis ms）" else "运行失败（$elapsedMillis ms）"

    // Saves first and then runs in one of three ways: a PHP server in the project shell, a one-off
    // terminal run, or a background run. Each way appends to the inline terminal transcript.
    fun runCurrentProject() {
        saveActive {
            terminalVisible = true
            running = true
            // The command is echoed like a shell prompt before its output arrives.
            terminalOutput.value += "\$ ${project.mainFile.name}\n"
            if (project.language.supportsWebPreview && terminalSession != null) {
                // The port is 18000 plus a non-negative offset from the folder name's hash: if
                // that hash were -5, masking with 0x7fffffff gives 2147483643, modulo 1000 gives
                // 643, so the port is 18643. The mask keeps a negative hash from giving a negative
                // offset.
                val port = webPreviewPort(project)
                // A "public" folder becomes the server's document root when present; otherwise the
                // project root is served.
                val documentRoot = if (File(project.root, "public").isDirectory) "public" else "."
                runTerminalCommand(project, terminalSession, terminalSessionStarted, terminalOutput, "php -S 0.0.0.0:$port -t $documentRoot")
                webPreviewUrl = "http://127.0.0.1:$port/"
                // The server keeps running in the shell, so the run itself counts as finished; the
                // stop button follows the session's own running flag instead.
                running = false
                return@saveActive
            }
            // A one-off run in the terminal gets all its output at once when it ends.
            if (project.language.supportsTerminalRun) {
                model.runProjectInTerminal(project) { result ->
                    val output = result.output.let { if (it.isEmpty() || it.endsWith("\n")) it else "$it\n" }
                    terminalOutput.value += output + runStatus(result.success, result.elapsedMillis) + "\n"
                    running = false
                }
                return@saveActive
            }
            // A background run returns its output as lines; the error, if any, and the status are
            // added as further lines and all are joined with a final newline.
            model.runProjectInBackground(project) { result ->
                val lines = buildList {
                    addAll(result.output)
                    result.error?.let { add(it) }
                    add(runStatus(result.success, result.elapsedMillis))
                }
                terminalOutput.value += lines.joinToString("\n", postfix = "\n")
                running = false
            }
        }
    }

    // The formatted text is set through the editor, so its change event marks the file unsaved
    // like any edit.
    fun formatActive() {
        val file = activeFile.value ?: return
        val view = editor.value ?: return
        val result = SourceFormatter.formatResult(file.extension, view.text.toString())
        // A null result means no formatter exists for this extension.
        if (result == null) {
            model.postMessage("当前文件类型暂不支持格式化")
        } else {
            view.setText(result.text)
            model.postMessage("已格式化（${result.formatter}）")
        }
    }

    // Reloads only the file list; the open editor and its text are left as they are.
    fun reloadFileList(afterLoad: () -> Unit = {}) {
        scope.launch {
            files.value = loadProjectFiles(model, project)
            afterLoad()
        }
    }

    // TextMate support loads off the main thread; until it is ready the editor gets an empty
    // extension.
    LaunchedEffect(Unit) {
        textMateReady = withContext(Dispatchers.IO) { LuaEditorSupport.initialize(context) }
    }

    // The file list, and with it the first file to show, is read again on every refresh.
    LaunchedEffect(project.id, editorReloadGeneration.value) {
        val loaded = loadProjectFiles(model, project)
        files.value = loaded
        val current = activeFile.value
        // Keeps the active file if it is still in the list. Otherwise it picks the main file, then
        // the first file, then null when the project has none.
        if (current == null || loaded.none { it.canonicalPath == current.canonicalPath }) {
            activeFile.value = loaded.firstOrNull { it.canonicalPath == project.mainFile.canonicalPath } ?: loaded.firstOrNull()
        }
    }

    // A file that the AI wrote is shown again: reloaded when it is the active one, else opened.
    LaunchedEffect(project.id) {
        // Collects for as long as this project is shown; the effect is cancelled when project.id
        // changes.
        model.changedFiles.collect(
            OpenFileCollector(
                project, model, files, activeFile, pendingAfterSave, switchGeneration, editor, fileContent, isSaved, isSaving,
                editRevision, syntaxError, editorReloadGeneration, scope, pendingFocusLine, drawerState, canUndo, canRedo,
            ),
        )
    }

    // Text of the active file; a later switch makes an older read stale.
    LaunchedEffect(activeFile.value, editorReloadGeneration.value) {
        // A non-null fileContent is already loaded or holds the user's edits, so it is not read
        // again over them.
        val file = activeFile.value ?: return@LaunchedEffect
        if (fileContent.value != null) return@LaunchedEffect
        // Example: the read starts at generation 3; the user switches files meanwhile, making it
        // 4, so this text is dropped and the new file's read fills in instead.
        val generation = switchGeneration.value
        // A failed read posts a message and leaves fileContent null, so the progress bar keeps
        // showing.
        val text = runCatching { model.readFile(project, file) }.getOrElse {
            model.postMessage("读取文件失败：${it.message}")
            return@LaunchedEffect
        }
        if (generation == switchGeneration.value) fileContent.value = text
    }

    // While a switch waits for the save of the old file, the line belongs to the next file.
    LaunchedEffect(editor.value, fileContent.value, pendingFocusLine.value, pendingAfterSave.value) {
        // Each step returns until the line, the view and the text are all present; a later change
        // of any key runs the effect again.
        val line = pendingFocusLine.value ?: return@LaunchedEffect
        val view = editor.value ?: return@LaunchedEffect
        if (fileContent.value == null || pendingAfterSave.value != null) return@LaunchedEffect
        // The old file's editor view stays until the new one is made for the new text.
        if (view.text.toString() != fileContent.value) return@LaunchedEffect
        view.setSelection((line - 1).coerceIn(0, (view.text.lineCount - 1).coerceAtLeast(0)), 0)
        // Cleared only after the jump, so a line set before its file is loaded still applies once
        // the file is shown.
        pendingFocusLine.value = null
    }

    // Back closes the drawer only while it is open; otherwise back goes to the rest of the app.
    BackHandler(enabled = drawerState.isOpen) { scope.launch { closeDrawer(drawerState) } }

    // The drawer holds the file tree; the main content is the header, editor, preview, terminal
    // and status bar.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ProjectDrawer(
                project = project,
                files = files.value,
                activeFile = activeFile.value,
                onFileClick = openFileHandler,
                onRunLog = openRunLogFromDrawer,
                onRefresh = refreshFiles,
                onProperties = {
                    scope.launch { closeDrawer(drawerState) }
                    projectPropertiesVisible.value = true
                },
                onSettings = openSettingsFromDrawer,
                onNewFile = { newFileVisible = true },
                onRename = { node, newPath ->
                    val file = node.file ?: return@ProjectDrawer
                    saveActive { model.renameFile(project, file, newPath) { renamed ->
                        if (activeFile.value?.canonicalPath == file.canonicalPath) {
                            // The renamed file stays open: it becomes active and the refresh reads
                            // its text again under the new path.
                            activeFile.value = renamed
                            refreshFiles()
                        } else {
                            // Another file was renamed, so only the tree needs to change.
                            reloadFileList()
                        }
                    } }
                },
                onDelete = { node ->
                    val file = node.file ?: return@ProjectDrawer
                    model.deleteFile(project, file) {
                        val current = activeFile.value
                        // The open file is affected when it is the deleted file or lies inside a
                        // deleted folder. The separator stops "src2/a.lua" from matching a deleted
                        // "src".
                        if (current != null && (current.canonicalPath == file.canonicalPath || current.canonicalPath.startsWith(file.canonicalPath + File.separator))) {
                            // A full refresh picks a new active file, since the old one is gone
                            // from the list.
                            refreshFiles()
                        } else {
                            reloadFileList()
                        }
                    }
                },
            )
        },
    ) {
        // The strip's actions are rebuilt on every recomposition, so they read the current states.
        Column(Modifier.fillMaxSize().background(studioBackground)) {
            val actions = listOf(
                WorkbenchActionStripAction("搜索") { searchMode = false },
                WorkbenchActionStripAction("替换") { searchMode = true },
                WorkbenchActionStripAction("跳转") { jumpVisible = true },
                WorkbenchActionStripAction("全局搜索") { globalSearchVisible = true },
                WorkbenchActionStripAction("新建文件") { newFileVisible = true },
                WorkbenchActionStripAction("格式化") { formatActive() },
                WorkbenchActionStripAction("检查") {
                    // Checks the text now in the editor, which may be newer than what is on disk.
                    val file = activeFile.value
                    val view = editor.value
                    if (file != null && view != null) {
                        model.validateFile(project, file, view.text.toString()) { result ->
                            syntaxError.value = result.diagnostic
                            if (result.success) model.postMessage("语法检查通过")
                        }
                    }
                },
                WorkbenchActionStripAction("预览") { context.startActivity(MobilePreviewActivity.intent(context, project.root)) },
                WorkbenchActionStripAction("构建") {
                    // The build reads files from disk, so unsaved edits are written first.
                    saveActive { if (project.language.supportsBinaryBuild) model.buildBinary(project) else model.buildApk(project) }
                },
            )
            // The header gets plain values and callbacks; it holds no editor state of its own.
            WorkbenchHeader(
                project = project,
                actions = actions,
                activeFile = activeFile.value,
                isSaved = isSaved.value,
                isSaving = isSaving.value,
                canUndo = canUndo.value,
                canRedo = canRedo.value,
                running = running,
                onBack = { saveActive(onBackToProjects) },
                onOpenDrawer = { scope.launch { openDrawer(drawerState) } },
                onUndo = {
                    editor.value?.let { view ->
                        view.undo()
                        // The flags are read back from the view after each undo or redo, since the
                        // view knows its history.
                        canUndo.value = view.canUndo()
                        canRedo.value = view.canRedo()
                    }
                },
                onRedo = {
                    editor.value?.let { view ->
                        view.redo()
                        canUndo.value = view.canUndo()
                        canRedo.value = view.canRedo()
                    }
                },
                onSave = { saveActive() },
                onRun = { runCurrentProject() },
                onToggleAi = { aiPanelVisible = !aiPanelVisible },
                menuExpanded = menuExpanded,
                onMenuExpandedChange = { menuExpanded = it },
                menuContent = {
                    DropdownMenuItem(text = { Text("项目属性") }, onClick = { menuExpanded = false; projectPropertiesVisible.value = true })
                    DropdownMenuItem(text = { Text("项目设置") }, onClick = { menuExpanded = false; openSettingsFromMenu() })
                    DropdownMenuItem(text = { Text("运行日志") }, onClick = { menuExpanded = false; openRunLogFromMenu() })
                    DropdownMenuItem(text = { Text("项目日志") }, onClick = {
                        menuExpanded = false
                        scope.launch { projectLogDialog = model.readProjectLog(project) }
                    })
                    DropdownMenuItem(text = { Text("编辑器日志") }, onClick = {
                        menuExpanded = false
                        scope.launch { editorLogDialog = model.readEditorLog(project) }
                    })
                    DropdownMenuItem(text = { Text("初始化 Git") }, onClick = {
                        menuExpanded = false
                        scope.launch { model.initializeGitRepository({ gitRoot = it }, project) }
                    })
                    DropdownMenuItem(text = { Text("导出源码") }, onClick = { menuExpanded = false; model.exportSourceArchive(project) })
                    DropdownMenuItem(text = { Text("构建 APK") }, onClick = { menuExpanded = false; saveActive { model.buildApk(project) } })
                    DropdownMenuItem(text = { Text("预览") }, onClick = {
                        menuExpanded = false
                        context.startActivity(MobilePreviewActivity.intent(context, project.root))
                    })
                },
            )
            syntaxError.value?.let { diagnostic ->
                Surface(color = StudioError, contentColor = StudioWhite, modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            diagnostic.line?.let { "${diagnostic.file.name}:$it  ${diagnostic.message}" } ?: "${diagnostic.file.name}  ${diagnostic.message}",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Hides the banner; the next save or check sets it again.
                        IconButton(onClick = { syntaxError.value = null }) { closeErrorIcon() }
                    }
                }
            }
            // BoxWithConstraints supplies maxWidth and maxHeight, which size the AI panel below.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                val file = activeFile.value
                val content = fileContent.value
                Column(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        // Three states: no active file, text still loading, or text ready for the
                        // editor.
                        if (file == null) {
                            Text(
                                if (files.value.isEmpty()) "项目中没有可编辑的文件" else "从左侧项目文件中选择一个文件",
                                color = studioMuted,
                                modifier = Modifier.align(Alignment.Center),
                            )
                        } else if (content == null) {
                            // Shown while fileContent is null, including after a failed read.
                            LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
                        } else {
                            // fileContent follows every edit, yet the editor does not reset,
                            // because WorkbenchCodeEditor sets text only for a new path or reload
                            // generation.
                            WorkbenchCodeEditor(
                                file = file,
                                content = content,
                                reloadGeneration = editorReloadGeneration.value,
                                darkTheme = darkTheme,
                                textMateReady = textMateReady,
                                onEditorReady = { view -> if (editor.value !== view) editor.value = view },
                                onContentChanged = { view ->
                                    fileContent.value = view.text.toString()
                                    editRevision.value += 1
                                    isSaved.value = false
                                    canUndo.value = view.canUndo()
                                    canRedo.value = view.canRedo()
                                },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                    // The preview shows only after a PHP run has set a URL.
                    webPreviewUrl?.let { url ->
                        Column(Modifier.fillMaxWidth().height(260.dp)) {
                            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(url, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f).padding(start = 6.dp))
                                // Raising the generation makes the key below build a new WebView,
                                // which loads the page again.
                                IconButton(onClick = { webPreviewGeneration += 1 }, content = refreshPreviewIcon)
                                // Interrupts the shell's running command, which stops the server
                                // started by the run.
                                IconButton(onClick = { terminalSession?.interrupt() }, content = stopServerIcon)
                                IconButton(onClick = { webPreviewUrl = null }, content = closePreviewIcon)
                            }
                            // A new key discards the old WebView and builds a new one with a fresh
                            // load.
                            key(webPreviewGeneration) {
                                AndroidView(
                                    factory = { viewContext -> WebView(viewContext).apply { webViewClient = WebViewClient(); loadUrl(url) } },
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                        }
                    }
                    // The terminal panel sits under the editor and preview and takes a fixed 220dp
                    // of height.
                    if (terminalVisible) {
                        Column(Modifier.fillMaxWidth().height(220.dp).background(WorkbenchTerminalCanvas)) {
                            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    if (running) "正在运行 ${project.mainFile.name}" else "运行输出",
                                    color = WorkbenchTerminalText,
                                    style = MaterialTheme.typography.labelLarge,
                                    modifier = Modifier.weight(1f).padding(start = 6.dp),
                                )
                                // A rerun saves first, like the run button, and is disabled while
                                // a run is going.
                                IconButton(onClick = { runCurrentProject() }, enabled = !running) { rerunIcon() }
                                terminalSession?.let { session ->
                                    IconButton(onClick = { session.interrupt() }, enabled = terminalCommandRunning, content = stopProcessIcon)
                                }
                                // Clears only the transcript; the shell and anything running in it
                                // keep going.
                                TextButton(onClick = { terminalOutput.value = "" }, content = clearLabel)
                                IconButton(onClick = { terminalVisible = false }) { closeTerminalIcon() }
                            }
                            // onSubmit clears the input first; without a session the typed line is
                            // dropped.
                            InlineTerminalField(
                                transcript = terminalOutput.value,
                                prompt = "> ",
                                input = terminalInput,
                                onInputChange = { terminalInput = it },
                                onSubmit = { command ->
                                    terminalInput = ""
                                    terminalSession?.let { runTerminalCommand(project, it, terminalSessionStarted, terminalOutput, command) }
                                },
                                onResize = { rows, columns -> terminalSession?.resize(rows, columns) },
                                focusRequester = terminalFocus,
                                modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
                                compact = true,
                                textColor = WorkbenchTerminalText,
                                cursorColor = WorkbenchTerminalBlue,
                            )
                        }
                    }
                    // Status fields in order: relative file path or project name, language, line
                    // count and save state.
                    val status = Quadruple(
                        file?.relativeTo(project.root)?.invariantSeparatorsPath ?: project.name,
                        project.language.displayName,
                        content?.let { "${it.lines().size} 行" } ?: "",
                        when {
                            // Saving takes precedence over saved; both false means unsaved.
                            isSaving.value -> "保存中"
                            isSaved.value -> "已保存"
                            else -> "未保存"
                        },
                    )
                    WorkbenchStatusBar(status)
                }
                // Layout and width fraction are read from settings once each time the panel is
                // shown.
                if (aiPanelVisible) {
                    val layout = remember { AiPanelLayoutSettings.mode(context) }
                    val fraction = remember { AiPanelLayoutSettings.widthFraction(context) }
                    val panelModifier = when (layout) {
                        // The side panels take a fraction of the width and the bottom drawer a
                        // fraction of the height: 400dp wide at 0.4 gives a 160dp sidebar.
                        AiPanelLayout.LEFT_SIDEBAR -> Modifier.align(Alignment.CenterStart).fillMaxHeight().width(maxWidth * fraction)
                        AiPanelLayout.RIGHT_SIDEBAR -> Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(maxWidth * fraction)
                        AiPanelLayout.BOTTOM_DRAWER -> Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(maxHeight * fraction)
                    }
                    Surface(modifier = panelModifier, color = studioSurface, shadowElevation = 8.dp) {
                        Column(Modifier.fillMaxSize()) {
                            Row(Modifier.fillMaxWidth().padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("项目 AI", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                                IconButton(onClick = { aiPanelVisible = false }) { closeIcon() }
                            }
                            Box(Modifier.weight(1f).fillMaxWidth()) { CodexScreen(model) }
                        }
                    }
                }
            }
        }
    }

    // The APK sheet shows while a build runs and until its result is dismissed.
    if (apkBuildState.isBuilding || apkBuildState.completed) {
        BuildProgressSheet(
            BuildProgressDisplay(
                title = "构建 APK",
                progress = apkBuildState.progress,
                stage = apkBuildState.stage,
                logs = apkBuildState.logs,
                canCancel = apkBuildState.canCancel,
                onCancel = model::cancelApkBuild,
                completed = apkBuildState.completed,
                success = apkBuildState.success,
                resultMessage = apkBuildState.resultMessage,
                onDismiss = model::dismissApkBuildResult,
            ),
        )
    }
    // The binary-build sheet shows only for the project whose build it is; its build cannot be
    // cancelled here.
    if (binaryBuildState.projectId == project.id && (binaryBuildState.isBuilding || binaryBuildState.completed)) {
        BuildProgressSheet(
            BuildProgressDisplay(
                title = "构建 ${project.language.displayName}",
                progress = binaryBuildState.progress,
                stage = binaryBuildState.stage,
                logs = binaryBuildState.logs,
                canCancel = false,
                onCancel = {},
                completed = binaryBuildState.completed,
                success = binaryBuildState.success,
                resultMessage = binaryBuildState.resultMessage,
                onDismiss = model::dismissBinaryBuildResult,
            ),
        )
    }
    // The model decides from the build state whether the build needs online dependencies; the
    // dialog offers the switch to an online build.
    if (model.apkBuildNeedsOnline(apkBuildState)) {
        AlertDialog(
            onDismissRequest = model::dismissApkBuildResult,
            confirmButton = { TextButton(onClick = { model.switchToOnlineBuild(project) }, content = switchOnlineBuildLabel) },
            dismissButton = { TextButton(onClick = model::dismissApkBuildResult, content = cancelLabel) },
            title = needOnlineDepsText,
            text = { Text(apkBuildState.resultMessage.orEmpty()) },
        )
    }
    // The git root is read again each time the properties dialog opens, since the effect starts
    // when the dialog enters composition.
    if (projectPropertiesVisible.value) {
        LaunchedEffect(Unit) { gitRoot = model.gitRoot(project) }
        ProjectPropertiesDialog(project, files.value.size, gitRoot) { projectPropertiesVisible.value = false }
    }
    // A non-null projectSettings opens the dialog; a successful save sets it to null and closes
    // it, and a failure keeps it open with the error.
    projectSettings.value?.let { settings ->
        ProjectSettingsDialog(
            initial = settings,
            isSaving = settingsSaving,
            externalError = settingsError.value,
            onDismiss = {
                projectSettings.value = null
                settingsError.value = null
            },
            onSave = { updated ->
                settingsSaving = true
                settingsError.value = null
                model.saveProjectSettings(project, updated) { _, error ->
                    settingsSaving = false
                    // saveProjectSettings reports the outcome as a nullable error string.
                    if (error == null) projectSettings.value = null else settingsError.value = error
                }
            },
        )
    }
    // Clearing sets the text to "" rather than null, so the dialog stays open and shows an empty
    // log.
    runLogDialog.value?.let { log ->
        ProjectLogDialog(
            log = log,
            onCopy = { clipboard.setText(AnnotatedString(log)); model.postMessage("日志已复制") },
            onClear = { model.clearRunLog(project); runLogDialog.value = "" },
            onDismiss = { runLogDialog.value = null },
        )
    }
    // Same copy, clear and close handling as the run log, applied to the project log.
    projectLogDialog?.let { log ->
        ProjectLogDialog(
            log = log,
            onCopy = { clipboard.setText(AnnotatedString(log)); model.postMessage("日志已复制") },
            onClear = { model.clearProjectLog(project); projectLogDialog = "" },
            onDismiss = { projectLogDialog = null },
        )
    }
    // Same handling again, applied to the editor log.
    editorLogDialog?.let { log ->
        ProjectLogDialog(
            log = log,
            onCopy = { clipboard.setText(AnnotatedString(log)); model.postMessage("日志已复制") },
            onClear = { model.clearEditorLog(project); editorLogDialog = "" },
            onDismiss = { editorLogDialog = null },
        )
    }
    if (jumpVisible) {
        // The cursor line is 0-based, so the dialog starts at line number plus one; with no editor
        // it starts at 1.
        val currentLine = editor.value?.cursor?.leftLine?.plus(1) ?: 1
        // A jump only sets pendingFocusLine; the focus effect moves the selection.
        JumpToLineDialog(
            initialLine = currentLine,
            onJump = { line ->
                jumpVisible = false
                pendingFocusLine.value = line
            },
            onDismiss = { jumpVisible = false },
        )
    }
    // searchMode true opens the dialog with replace; false opens plain search.
    searchMode?.let { replaceMode ->
        EditorSearchDialog(
            replaceMode = replaceMode,
            matchedCount = matchedCount,
            onSearch = { query, ignoreCase ->
                editor.value?.let { view ->
                    view.searcher.search(query, EditorSearcher.SearchOptions(ignoreCase, false))
                    // The count treats the query as literal text, because it is escaped: "a.b"
                    // matches only "a.b", not "axb".
                    matchedCount = Regex(Regex.escape(query), if (ignoreCase) setOf(RegexOption.IGNORE_CASE) else emptySet())
                        .findAll(view.text.toString()).count()
                }
            },
            onPrevious = { editor.value?.searcher?.gotoPrevious() },
            onNext = { editor.value?.searcher?.gotoNext() },
            onReplaceAll = { replacement ->
                editor.value?.let { view ->
                    // The dialog has just searched its query; the matches are replaced once published.
                    view.subscribeEvent(PublishSearchResultEvent::class.java) { _, unsubscribe ->
                        unsubscribe.unsubscribe()
                        // The listener unsubscribes on the first published result, so the
                        // replacement happens once, and only if the searcher still has a query.
                        if (view.searcher.hasQuery()) view.searcher.replaceAll(replacement)
                    }
                    // The count resets at once, before the replacement happens.
                    matchedCount = 0
                }
            },
            onDismiss = {
                editor.value?.searcher?.stopSearch()
                matchedCount = 0
                searchMode = null
            },
        )
    }
    // Results stay, keyed by project, when the dialog is closed and opened again.
    if (globalSearchVisible) {
        GlobalSearchDialog(
            results = globalResults,
            isSearching = globalSearching,
            onSearch = { query ->
                globalSearching = true
                model.searchProject(project, query) { matches ->
                    globalResults = matches
                    // The searching flag drops when the model returns its matches.
                    globalSearching = false
                }
            },
            onResultClick = { match ->
                globalSearchVisible = false
                pendingFocusLine.value = match.line
                openFileAction(match.file)
            },
            onDismiss = { globalSearchVisible = false },
        )
    }
    // The new file's default location is the active file's folder, relative to the project root.
    if (newFileVisible) {
        // A file at the project root gives an empty base; with no active file the base is empty
        // too.
        val base = activeFile.value?.parentFile?.relativeTo(project.root)?.invariantSeparatorsPath.orEmpty()
        // Example: active file "src/app/main.lua" and a main file ending in lua give
        // "src/app/untitled.lua"; a main file with no extension gives ".txt".
        val extension = project.mainFile.extension.ifBlank { "txt" }
        NewProjectFileDialog(
            defaultPath = if (base.isEmpty()) "untitled.$extension" else "$base/untitled.$extension",
            onCreate = { path ->
                newFileVisible = false
                model.createFile(project, path) { created ->
                    reloadFileList { openFileHandler(created) }
                }
            },
            onDismiss = { newFileVisible = false },
        )
    }
}

/**
 * Two rows: navigation, title and menu on top; undo, redo, save, run and the action strip below.
 * It only shows values and calls callbacks.
 */
@Composable
private fun WorkbenchHeader(
    project: LuaProject,
    actions: List<WorkbenchActionStripAction>,
    activeFile: File?,
    isSaved: Boolean,
    isSaving: Boolean,
    canUndo: Boolean,
    canRedo: Boolean,
    running: Boolean,
    onBack: () -> Unit,
    onOpenDrawer: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onSave: () -> Unit,
    onRun: () -> Unit,
    onToggleAi: () -> Unit,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    menuContent: @Composable ColumnScope.() -> Unit,
) {
    // The scroll state of the path text; it is moved to its end whenever the file changes.
    val pathScroll = rememberScrollState()
    // Long paths show their end, where the file name is.
    LaunchedEffect(activeFile) { projectLogScrollToEnd(pathScroll) }
    Surface(color = studioSurface, contentColor = studioText, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回项目") }
                IconButton(onClick = onOpenDrawer) { projectFilesIcon() }
                Column(Modifier.weight(1f)) {
                    Text(project.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // An unsaved file gets " *" after its path.
                    Text(
                        (activeFile?.relativeTo(project.root)?.invariantSeparatorsPath ?: "未打开文件") + if (isSaved) "" else " *",
                        color = studioMuted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        modifier = Modifier.horizontalScroll(pathScroll),
                    )
                }
                IconButton(onClick = onToggleAi) { projectAiIcon() }
                Box {
                    IconButton(onClick = { onMenuExpandedChange(true) }) { Icon(Icons.Outlined.MoreVert, "更多") }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { onMenuExpandedChange(false) }, content = menuContent)
                }
            }
            Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 10.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onUndo, enabled = canUndo, modifier = Modifier.size(36.dp)) { undoIcon() }
                IconButton(onClick = onRedo, enabled = canRedo, modifier = Modifier.size(36.dp)) { redoIcon() }
                // Save is disabled while a save runs, so two saves of one file never run together
                // from here.
                IconButton(onClick = onSave, enabled = activeFile != null && !isSaving, modifier = Modifier.size(36.dp)) {
                    // The accent tint marks unsaved edits; muted means saved.
                    Icon(Icons.Outlined.Save, "保存", tint = if (isSaved) studioMuted else studioAccent)
                }
                IconButton(onClick = onRun, enabled = !running, modifier = Modifier.size(36.dp)) { Icon(Icons.Outlined.PlayArrow, "运行", tint = studioSuccess) }
                Spacer(Modifier.width(4.dp))
                // The action strip takes the remaining width and scrolls sideways when its chips
                // do not fit.
                LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(actions.size, itemContent = WorkbenchActionStripItem(actions))
                }
            }
        }
    }
}

/**
 * Four one-line fields; the first takes the spare width and cuts off long paths with an ellipsis.
 */
@Composable
private fun WorkbenchStatusBar(status: Quadruple) {
    Surface(color = studioSurface, contentColor = studioMuted, modifier = Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(status.first, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text(status.second, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            Text(status.third, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            Text(status.fourth, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
    }
}

/**
 * The sora editor. The binding remembers what the view shows, so the text is set only for a new
 * file or a reload, and the language and colours only when the file type or theme change.
 */
@Composable
private fun WorkbenchCodeEditor(
    file: File,
    content: String,
    reloadGeneration: Int,
    darkTheme: Boolean,
    textMateReady: Boolean,
    onEditorReady: (CodeEditor) -> Unit,
    onContentChanged: (CodeEditor) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The binding starts with the opposite theme flag and a generation of -1, values the first
    // update never matches, so that update always sets the language, colours and text. Reload
    // generations start at 0 and only rise.
    val binding = remember { EditorBinding("", false, !darkTheme, "", -1) }
    // The listener is registered once in factory, so it reads the latest callback through this
    // state.
    val contentChanged by rememberUpdatedState(onContentChanged)
    AndroidView(
        factory = { context ->
            CodeEditor(context).apply {
                typefaceText = Typeface.MONOSPACE
                setLineNumberEnabled(true)
                // Changes the binding makes itself are not reported; without this check, loading a
                // file would mark it unsaved.
                subscribeEvent(ContentChangeEvent::class.java) { _, _ -> if (!binding.applying) contentChanged(this) }
            }
        },
        update = { view ->
            val extension = if (textMateReady) file.extension.lowercase() else ""
            if (binding.extension != extension || binding.darkTheme != darkTheme) {
                // Language and colours change only when the extension or theme differs from what
                // the view has.
                LuaEditorSupport.colorScheme(darkTheme)?.let { view.colorScheme = it }
                view.setEditorLanguage(LuaEditorSupport.language(extension) ?: EmptyLanguage())
                binding.extension = extension
                binding.darkTheme = darkTheme
            }
            if (binding.filePath != file.path || binding.analysisGeneration != reloadGeneration) {
                // The applying flag is raised around setText so the change event it fires is
                // ignored.
                binding.applying = true
                view.setText(content)
                binding.applying = false
                // Records what the view now shows, so later recompositions with the same file skip
                // setText and keep the user's edits.
                binding.filePath = file.path
                binding.analysisGeneration = reloadGeneration
            }
            onEditorReady(view)
        },
        onRelease = { it.release() },
        modifier = modifier,
    )
}

/**
 * A modal sheet that can be dismissed only after the build completes; before that it offers cancel
 * when the build allows it.
 */
@Composable
private fun BuildProgressSheet(display: BuildProgressDisplay) {
    AlertDialog(
        onDismissRequest = { if (display.completed) display.onDismiss() },
        confirmButton = {
            if (display.completed) {
                TextButton(onClick = display.onDismiss) { Text("关闭") }
            } else if (display.canCancel) {
                TextButton(onClick = display.onCancel, content = cancelBuildLabel)
            }
        },
        title = { Text(display.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Progress is clamped to 0..1: 1.3 shows as full and -0.2 as empty.
                LinearProgressIndicator(progress = { display.progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                Text(display.stage, color = studioMuted, style = MaterialTheme.typography.labelMedium)
                display.resultMessage?.let {
                    // success is nullable: only false shows in the error colour; null and true
                    // show in the success colour.
                    Text(it, color = if (display.success == false) StudioError else studioSuccess, style = MaterialTheme.typography.bodySmall)
                }
                // Log lines scroll within at most 240dp, so a long log cannot stretch the dialog.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                    items(display.logs.size) { index ->
                        Text(display.logs[index], fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        containerColor = studioDialogSurface,
    )
}

/**
 * The project drawer: tools on top, then the file tree. Rename and delete come from each row's
 * menu and are confirmed here.
 */
@Composable
private fun ProjectDrawer(
    project: LuaProject,
    files: List<File>,
    activeFile: File?,
    onFileClick: (File) -> Unit,
    onRunLog: () -> Unit,
    onRefresh: () -> Unit,
    onProperties: () -> Unit,
    onSettings: () -> Unit,
    onNewFile: () -> Unit,
    onRename: (ProjectTreeNode, String) -> Unit,
    onDelete: (ProjectTreeNode) -> Unit,
) {
    // Expanded folders are kept per project; the menu, rename and delete states are kept as long
    // as the drawer.
    val expandedDirectories = remember(project.id) { mutableStateOf<Set<String>>(emptySet()) }
    val actionNode = remember { mutableStateOf<ProjectTreeNode?>(null) }
    val renameNode = remember { mutableStateOf<ProjectTreeNode?>(null) }
    val renameText = remember { mutableStateOf("") }
    val deleteNode = remember { mutableStateOf<ProjectTreeNode?>(null) }
    // The folder of the active file opens with it.
    LaunchedEffect(activeFile) {
        val path = activeFile?.relativeTo(project.root)?.invariantSeparatorsPath ?: return@LaunchedEffect
        var parent = path.substringBeforeLast('/', "")
        val opened = mutableSetOf<String>()
        while (parent.isNotEmpty()) {
            opened += parent
            parent = parent.substringBeforeLast('/', "")
        }
        expandedDirectories.value = expandedDirectories.value + opened
    }
    // The tree rows are rebuilt only when the file list or the expanded set changes.
    val nodes = remember(files, expandedDirectories.value) { projectTreeNodes(project.root, files, expandedDirectories.value) }
    val treeItem = ProjectTreeItemContent(nodes, activeFile, expandedDirectories, onFileClick, actionNode, renameNode, renameText, deleteNode)

    ModalDrawerSheet(drawerContainerColor = studioSurface, modifier = Modifier.width(320.dp)) {
        Column(Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 12.dp)) {
            Text(project.name, style = MaterialTheme.typography.titleMedium, color = studioText, modifier = Modifier.padding(horizontal = 6.dp))
            Text(project.language.displayName, style = MaterialTheme.typography.labelMedium, color = studioMuted, modifier = Modifier.padding(horizontal = 6.dp))
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onRunLog) { runLogIcon() }
                IconButton(onClick = onRefresh) { refreshFilesIcon() }
                IconButton(onClick = onProperties) { projectPropertiesIcon() }
                IconButton(onClick = onNewFile) { Icon(Icons.Outlined.Add, "新建文件") }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onSettings) { Text("项目设置") }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(studioBorder))
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(vertical = 6.dp)) {
                // Each row is drawn by treeItem from the shared nodes list and its index.
                items(nodes.size) { index -> treeItem(this, index) }
            }
        }
    }

    // Rename confirms only non-blank text and passes it trimmed; the dialog closes before the
    // rename starts.
    renameNode.value?.let { node ->
        AlertDialog(
            onDismissRequest = { renameNode.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        renameNode.value = null
                        onRename(node, renameText.value.trim())
                    },
                    enabled = renameText.value.isNotBlank(),
                    content = confirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { renameNode.value = null }, content = cancelDialogLabel) },
            title = renameDialogLabel,
            text = {
                OutlinedTextField(
                    value = renameText.value,
                    onValueChange = { renameText.value = it },
                    singleLine = true,
                    label = relativePathText,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            containerColor = studioDialogSurface,
        )
    }
    // The delete dialog shows the path being removed; confirming closes it before onDelete runs.
    deleteNode.value?.let { node ->
        AlertDialog(
            onDismissRequest = { deleteNode.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteNode.value = null
                        onDelete(node)
                    },
                    content = deleteButtonLabel,
                )
            },
            dismissButton = { TextButton(onClick = { deleteNode.value = null }, content = cancelSecondLabel) },
            title = deleteText,
            text = { Text(node.relativePath, fontFamily = FontFamily.Monospace) },
            containerColor = studioDialogSurface,
        )
    }
}
