package com.pelvavo.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelvavo.mobile.data.AiSkillBookRepository
import com.pelvavo.mobile.data.BuildSecurityStore
import com.pelvavo.mobile.data.CalneViaServiceClient
import com.pelvavo.mobile.data.CodexHistoryStore
import com.pelvavo.mobile.data.ExtensionRepository
import com.pelvavo.mobile.data.ProjectRepository
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.runtime.LuaRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The app's state holder: it creates the repositories and clients, and the screens collect its
 * state flows. The AppViewModel.* extension functions and the small helper classes in this
 * package are its body.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = ProjectRepository(application)
    internal val serviceClient = CalneViaServiceClient(
        BuildConfig.CALNEVIA_SERVICE_BASE_URL,
        BuildConfig.COMMUNITY_AUTH_BASE_URL,
        application,
    )
    internal val extensionRepository = ExtensionRepository(application)
    internal val skillBookRepository = AiSkillBookRepository(application)
    internal val codexHistoryStore = CodexHistoryStore(application)
    internal val buildSecurityStore = BuildSecurityStore(application)
    internal val runner = LuaRunner(application)
    internal val luaValidator get() = runner

    internal val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()
    private val _activeProject = MutableStateFlow<LuaProject?>(null)
    val activeProject: StateFlow<LuaProject?> = _activeProject.asStateFlow()

    // region core (app shell, projects)
    fun postMessage(text: String) {
        _uiState.update { it.copy(message = text) }
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    fun setActiveProject(project: LuaProject?) {
        _activeProject.value = project
    }

    fun refreshProjects() {
        viewModelScope.launch {
            val (projects, legacy) = kotlinx.coroutines.withContext(Dispatchers.IO) {
                LoadProjects(seedStarter = false, viewModel = this@AppViewModel)()
            }
            _uiState.update { it.copy(projects = projects, isLoading = false, legacyAndLuaProjects = legacy) }
        }
    }
    // endregion core

    // region account and service (Me tab)
    // endregion account and service

    // region terminal and git
    private val terminalExecutionRoot = java.io.File(application.filesDir, "terminal-exec")
    internal val terminalRunner = com.pelvavo.mobile.runtime.TerminalRunner(extensionRepository, terminalExecutionRoot)
    private var embeddedTerminalController: com.pelvavo.mobile.runtime.EmbeddedTerminalController? = null

    /** The full-screen terminal's controller: one per view model, created on first use. */
    fun embeddedTerminal(): com.pelvavo.mobile.runtime.EmbeddedTerminalController =
        embeddedTerminalController ?: com.pelvavo.mobile.runtime.EmbeddedTerminalController(
            getApplication(),
            extensionRepository,
            com.pelvavo.mobile.data.WorkspacePaths.appRoot(),
            terminalExecutionRoot,
        ).also { embeddedTerminalController = it }

    /** Stops the terminal's shell; the lead's onCleared calls it. */
    internal fun closeTerminal() {
        embeddedTerminalController?.stop()
    }

    internal suspend fun validateSource(
        project: LuaProject,
        file: java.io.File,
        content: String,
    ): com.pelvavo.mobile.runtime.LuaSyntaxResult = validateSourceBody(file, content, project)
    // endregion terminal and git

    // region workbench (files, editor, logs)
    // endregion workbench

    // region run and build
    // endregion run and build

    // region extensions
    // endregion extensions

    // region AI (Codex, skill books)
    // endregion AI

    // region MCP
    // endregion MCP

    // region build settings
    // endregion build settings
}
