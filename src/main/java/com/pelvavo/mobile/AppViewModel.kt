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
import com.pelvavo.mobile.model.LuaProjectSettings
import com.pelvavo.mobile.model.ProjectSearchMatch
import com.pelvavo.mobile.runtime.LuaRunResult
import com.pelvavo.mobile.runtime.LuaSyntaxResult
import com.pelvavo.mobile.runtime.LuaRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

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
    // endregion terminal and git

    // region workbench (files, editor, logs)
    // Stand-ins for members other areas own (apkBuildUiState/buildApk/cancelApkBuild/
    // dismissApkBuild: build; validateSource: terminal; runProjectInBackground: run). Drop each one
    // here when the owner's version is merged.
    internal val _apkBuildUiState = MutableStateFlow(ApkBuildUiState())
    val apkBuildUiState: StateFlow<ApkBuildUiState> = _apkBuildUiState.asStateFlow()

    suspend fun projectFiles(project: LuaProject): List<File> =
        withContext(Dispatchers.IO) { repository.editableFiles(project) }

    suspend fun readFile(project: LuaProject, file: File): String =
        withContext(Dispatchers.IO) { repository.readText(project, file) }

    fun saveFile(project: LuaProject, file: File, content: String, onSaved: (Boolean) -> Unit) {
        viewModelScope.launch {
            val saved = runCatching { withContext(Dispatchers.IO) { saveFileContent(project, file, content) } }
                .onFailure { postMessage("保存失败：${it.message}") }
                .isSuccess
            onSaved(saved)
        }
    }

    fun createFile(project: LuaProject, relativePath: String, onCreated: (File) -> Unit) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { createProjectFileEntry(project, relativePath, "") } }
                .onSuccess(onCreated)
                .onFailure { postMessage("创建失败：${it.message}") }
        }
    }

    fun renameFile(project: LuaProject, file: File, newRelativePath: String, onRenamed: (File) -> Unit) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { renameProjectFileEntry(project, file, newRelativePath) } }
                .onSuccess(onRenamed)
                .onFailure { postMessage("重命名失败：${it.message}") }
        }
    }

    fun deleteFile(project: LuaProject, file: File, onDeleted: () -> Unit) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { DeleteProjectFileCall(this@AppViewModel, project, file)() } }
                .onSuccess { onDeleted() }
                .onFailure { postMessage("删除失败：${it.message}") }
        }
    }

    fun exportSourceArchive(project: LuaProject) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { ExportSourceArchiveCall(this@AppViewModel, project)() } }
                .onSuccess { postMessage("源码已导出：${it.absolutePath}") }
                .onFailure { postMessage("导出失败：${it.message}") }
        }
    }

    suspend fun gitRoot(project: LuaProject): File? = withContext(Dispatchers.IO) { repository.gitRoot(project) }

    suspend fun loadProjectSettings(project: LuaProject): LuaProjectSettings =
        withContext(Dispatchers.IO) { repository.loadProjectSettings(project) }

    fun saveProjectSettings(
        project: LuaProject,
        settings: LuaProjectSettings,
        onFinished: (LuaProject?, String?) -> Unit,
    ) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { persistProjectSettings(project, settings) } }
                .onSuccess { updated ->
                    setActiveProject(updated)
                    refreshProjects()
                    onFinished(updated, null)
                }
                .onFailure { onFinished(null, it.message ?: it.javaClass.simpleName) }
        }
    }

    suspend fun readRunLog(project: LuaProject): String = withContext(Dispatchers.IO) { repository.readRunLog(project) }

    suspend fun readEditorLog(project: LuaProject): String = withContext(Dispatchers.IO) { repository.readEditorLog(project) }

    suspend fun readProjectLog(project: LuaProject): String = withContext(Dispatchers.IO) { repository.readProjectLog(project) }

    // One parameter, so these do not hide the clearXLog(project, onCleared) extensions they call.
    fun clearRunLog(project: LuaProject) {
        viewModelScope.launch { clearRunLog(project) {} }
    }

    fun clearEditorLog(project: LuaProject) {
        viewModelScope.launch { clearEditorLog(project) {} }
    }

    fun clearProjectLog(project: LuaProject) {
        viewModelScope.launch { clearProjectLog(project) {} }
    }

    fun searchProject(project: LuaProject, query: String, onResult: (List<ProjectSearchMatch>) -> Unit) {
        viewModelScope.launch {
            val matches = withContext(Dispatchers.IO) {
                repository.searchProject(project, query).map { it.copy(relativePath = it.file.relativeTo(project.root)) }
            }
            onResult(matches)
        }
    }

    fun validateFile(project: LuaProject, file: File, content: String, onFinished: (LuaSyntaxResult) -> Unit) {
        viewModelScope.launch { validateSourceAndReport(project, file, content, onFinished) }
    }

    internal suspend fun validateSource(project: LuaProject, file: File, content: String): LuaSyntaxResult =
        validateSourceBody(file, content, project)

    fun runProjectInBackground(project: LuaProject, onFinished: (LuaRunResult) -> Unit) {
        viewModelScope.launch { runProject(project, onFinished) }
    }

    fun buildApk(project: LuaProject) {
        _apkBuildUiState.value = ApkBuildUiState(projectId = project.id)
    }

    fun cancelApkBuild() = Unit

    fun dismissApkBuild() {
        _apkBuildUiState.value = ApkBuildUiState()
    }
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
