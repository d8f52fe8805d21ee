package com.pelvavo.mobile

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelvavo.mobile.data.AiSkillBookRepository
import com.pelvavo.mobile.data.BuildSecurityStore
import com.pelvavo.mobile.data.CalneViaServiceClient
import com.pelvavo.mobile.data.CodexHistoryStore
import com.pelvavo.mobile.data.ExtensionRepository
import com.pelvavo.mobile.data.ProjectRepository
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.ProjectDraft
import com.pelvavo.mobile.runtime.LuaRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

    fun refreshProjects() = loadProjects(seedStarter = false)

    /** Lists the projects (seeding the starter project first at start) and the AndLua candidates. */
    private fun loadProjects(seedStarter: Boolean) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { LoadProjects(seedStarter, this@AppViewModel)() } }
                .onSuccess { (projects, legacy) ->
                    _uiState.update { it.copy(projects = projects, isLoading = false, legacyAndLuaProjects = legacy) }
                    _activeProject.value?.let { active -> _activeProject.value = projects.firstOrNull { it.id == active.id } ?: active }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(isLoading = false) }
                    postMessage("项目加载失败：${error.message}")
                }
        }
    }

    private fun <T> projectAction(failure: String, action: suspend () -> T, onSuccess: (T) -> Unit) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { action() } }
                .onSuccess { result ->
                    onSuccess(result)
                    refreshProjects()
                }
                .onFailure { error -> postMessage("$failure：${error.message}") }
        }
    }

    fun createProject(draft: ProjectDraft, onCreated: (LuaProject) -> Unit) =
        projectAction("创建项目失败", { createProjectFromDraft(draft) }, onCreated)

    fun importProject(uri: Uri, onImported: (LuaProject) -> Unit) =
        projectAction("导入项目失败", { ImportProjectCall(this, uri)() }) { project ->
            postMessage("已导入 ${project.name}")
            onImported(project)
        }

    fun deleteProject(project: LuaProject) =
        projectAction("删除项目失败", { DeleteProjectCall(this, project)() }) {
            if (_activeProject.value?.id == project.id) _activeProject.value = null
        }

    fun setProjectIcon(project: LuaProject, uri: Uri) =
        projectAction("设置图标失败", { applyProjectIcon(project, uri) }) {}

    fun dismissLegacyAndLuaPrompt() {
        _uiState.update { it.copy(legacyAndLuaProjects = emptyList()) }
    }

    fun takeOverLegacyAndLuaProjects() {
        val candidates = _uiState.value.legacyAndLuaProjects
        dismissLegacyAndLuaPrompt()
        projectAction("接管失败", { takeOverLegacyAndLuaProjectsResult(candidates) }) { projects ->
            postMessage("已接管 ${projects.size} 个项目")
        }
    }
    // endregion core

    // region account and service (Me tab)
    // endregion account and service

    // region terminal and git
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

    // Last in the class, so every field above is set before the start work runs.
    init {
        loadProjects(seedStarter = true)
    }
}
