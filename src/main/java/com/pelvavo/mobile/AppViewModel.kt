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
    internal val _extensionUiState = MutableStateFlow(ExtensionUiState())
    val extensionUiState: StateFlow<ExtensionUiState> = _extensionUiState.asStateFlow()
    internal var lastHandledInstallUpdate = 0L

    /** Startup work of the extension store; called once from init. */
    internal fun startExtensionWork() {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { cleanupRetiredExtensionsAtStartup() }
            refreshExtensions()
        }
        viewModelScope.launch {
            com.pelvavo.mobile.runtime.ExtensionInstallStateStore.observeAll(getApplication()).collect(ExtensionInstallerCollector(this@AppViewModel))
        }
    }

    fun refreshExtensions(force: Boolean = false) {
        viewModelScope.launch {
            runCatching {
                kotlinx.coroutines.withContext(Dispatchers.IO) { ListExtensions(force, this@AppViewModel)() }
            }.onSuccess { extensions ->
                _extensionUiState.update { it.copy(extensions = extensions, catalogLoaded = true) }
            }.onFailure { error ->
                _extensionUiState.update { it.copy(catalogLoaded = true) }
                postMessage(error.message ?: "扩展列表读取失败")
            }
        }
    }

    fun refreshExtensionCatalog() {
        _extensionUiState.update { it.copy(isCatalogLoading = true) }
        viewModelScope.launch {
            runCatching {
                kotlinx.coroutines.withContext(Dispatchers.IO) {
                    RefreshExtensionCatalog(this@AppViewModel)()
                    ListExtensions(false, this@AppViewModel)()
                }
            }.onSuccess { extensions ->
                _extensionUiState.update { it.copy(extensions = extensions, catalogLoaded = true, isCatalogLoading = false) }
                postMessage("扩展目录已更新")
            }.onFailure { error ->
                _extensionUiState.update { it.copy(isCatalogLoading = false) }
                postMessage("扩展目录刷新失败：${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    fun toggleExtension(extension: com.pelvavo.mobile.model.StudioExtension, enabled: Boolean) {
        viewModelScope.launch {
            runCatching {
                kotlinx.coroutines.withContext(Dispatchers.IO) { applyExtensionEnabled(extension, enabled) }
            }.onFailure { error -> postMessage(error.message ?: "扩展状态修改失败") }
            refreshExtensions(force = true)
        }
    }

    fun installCatalogExtension(extension: com.pelvavo.mobile.model.StudioExtension) {
        com.pelvavo.mobile.runtime.ExtensionInstallService.install(getApplication(), extension.id)
    }

    fun pauseExtensionInstall(extension: com.pelvavo.mobile.model.StudioExtension) {
        com.pelvavo.mobile.runtime.ExtensionInstallService.pause(getApplication(), extension.id)
    }

    fun resumeExtensionInstall(extension: com.pelvavo.mobile.model.StudioExtension) {
        com.pelvavo.mobile.runtime.ExtensionInstallService.resume(getApplication(), extension.id)
    }

    fun cancelExtensionInstall(extension: com.pelvavo.mobile.model.StudioExtension) {
        com.pelvavo.mobile.runtime.ExtensionInstallService.cancel(getApplication(), extension.id)
    }

    /** Starts the companion app's setup activity, or its launcher activity when none is named. */
    fun openCompanionExtension(extension: com.pelvavo.mobile.model.StudioExtension) {
        val context = getApplication<Application>()
        val packageName = extension.companionPackageName ?: run {
            postMessage("未找到扩展应用")
            return
        }
        val intent = extension.companionSetupActivity?.let { android.content.Intent().setClassName(packageName, it) }
            ?: context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            postMessage("未找到扩展应用")
            return
        }
        runCatching { context.startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { error -> postMessage(error.message ?: "无法打开扩展应用") }
    }

    fun uninstallExtension(extension: com.pelvavo.mobile.model.StudioExtension) {
        viewModelScope.launch {
            runCatching {
                kotlinx.coroutines.withContext(Dispatchers.IO) { uninstallExtensionAction(extension) }
            }.onSuccess { removed ->
                postMessage(if (removed) "扩展已卸载" else "扩展未安装")
            }.onFailure { error -> postMessage(error.message ?: "扩展卸载失败") }
            refreshExtensions(force = true)
        }
    }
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
        startExtensionWork()
    }
}
