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
    // endregion terminal and git

    // region workbench (files, editor, logs)
    // endregion workbench

    // region run and build
    internal val _apkBuildUiState = MutableStateFlow(ApkBuildUiState())
    val apkBuildUiState: StateFlow<ApkBuildUiState> = _apkBuildUiState.asStateFlow()
    internal val _binaryBuildUiState = MutableStateFlow(BinaryBuildUiState())
    val binaryBuildUiState: StateFlow<BinaryBuildUiState> = _binaryBuildUiState.asStateFlow()
    private val apkBuilder by lazy {
        com.pelvavo.mobile.data.MobileApkBuilder(application, extensionRepository, buildSecurityStore)
    }
    private var apkBuildJob: kotlinx.coroutines.Job? = null

    /**
     * Builds a release APK: MobileApkBuilder packages Lua projects itself and hands Java projects to
     * NativeJavaApkBuilder (Gradle as fallback) and Flutter projects to FlutterApkBuilder.
     * Progress goes to apkBuildUiState and to the ApkBuildForegroundService notification.
     */
    fun buildApk(project: LuaProject) {
        if (_apkBuildUiState.value.isBuilding) return
        val app = getApplication<Application>()
        _apkBuildUiState.value = ApkBuildUiState(
            projectId = project.id,
            isBuilding = true,
            progress = 0.02f,
            stage = "正在准备构建",
            logs = listOf("正在准备构建"),
            canCancel = true,
        )
        com.pelvavo.mobile.runtime.ApkBuildForegroundService.begin(app, project.name)
        apkBuildJob = viewModelScope.launch {
            var notifiedPercent = -1
            var notifiedStage = ""
            val result = runCatching {
                kotlinx.coroutines.withContext(Dispatchers.IO) {
                    apkBuilder.build(project) { progress, stage ->
                        _apkBuildUiState.update { state ->
                            state.copy(
                                progress = progress.coerceIn(0f, 1f),
                                stage = stage,
                                logs = if (state.logs.lastOrNull() == stage) state.logs else (state.logs + stage).takeLast(200),
                            )
                        }
                        val percent = (progress.coerceIn(0f, 1f) * 100).toInt()
                        if (percent != notifiedPercent || stage != notifiedStage) {
                            notifiedPercent = percent
                            notifiedStage = stage
                            com.pelvavo.mobile.runtime.ApkBuildForegroundService.update(app, project.name, progress, stage)
                        }
                    }
                }
            }
            apkBuildJob = null
            result.onSuccess { apk ->
                com.pelvavo.mobile.runtime.ApkBuildForegroundService.complete(app, project.name, apk)
                _apkBuildUiState.update { state ->
                    state.copy(
                        isBuilding = false,
                        progress = 1f,
                        stage = "APK 构建完成",
                        canCancel = false,
                        completed = true,
                        success = true,
                        resultMessage = "输出路径：\n${apk.absolutePath}\n文件大小：${formatArtifactSize(apk.length())}",
                    )
                }
            }.onFailure { error ->
                val cancelled = error is kotlinx.coroutines.CancellationException
                com.pelvavo.mobile.runtime.ApkBuildForegroundService.fail(
                    app,
                    project.name,
                    if (cancelled) IllegalStateException("APK 构建已取消") else error,
                )
                _apkBuildUiState.update { state ->
                    state.copy(
                        isBuilding = false,
                        stage = if (cancelled) "构建已取消" else "构建失败",
                        canCancel = false,
                        completed = true,
                        success = false,
                        resultMessage = if (cancelled) "APK 构建已取消" else error.message ?: "APK 构建失败",
                    )
                }
            }
        }
    }

    fun cancelApkBuild() {
        if (!_apkBuildUiState.value.isBuilding) return
        _apkBuildUiState.update { it.copy(stage = "正在取消构建", canCancel = false) }
        apkBuildJob?.cancel(kotlinx.coroutines.CancellationException("APK 构建已取消"))
    }

    fun dismissApkBuildResult() {
        if (_apkBuildUiState.value.isBuilding) return
        _apkBuildUiState.value = ApkBuildUiState()
    }

    /** True when the last APK build stopped because the offline Gradle cache lacks dependencies ("需要在线补齐构建依赖"). */
    fun apkBuildNeedsOnline(state: ApkBuildUiState = _apkBuildUiState.value): Boolean =
        state.success == false && state.resultMessage.orEmpty().contains("离线构建缺少")

    /** "切换在线构建": turns offline Gradle builds off and builds the project again. */
    fun switchToOnlineBuild(project: LuaProject) {
        setOfflineBuild(false)
        dismissApkBuildResult()
        buildApk(project)
    }

    fun dismissBinaryBuildResult() {
        if (_binaryBuildUiState.value.isBuilding) return
        _binaryBuildUiState.value = BinaryBuildUiState()
    }

    /** Example: 1_572_864 bytes gives "1.5 MB". */
    fun formatArtifactSize(bytes: Long): String = when {
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> String.format(java.util.Locale.US, "%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024L * 1024L -> String.format(java.util.Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
        else -> String.format(java.util.Locale.US, "%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0)
    }
    // endregion run and build

    // region extensions
    // endregion extensions

    // region AI (Codex, skill books)
    // endregion AI

    // region MCP
    // endregion MCP

    // region build settings
    private val _buildSecurityState = MutableStateFlow(com.pelvavo.mobile.data.BuildSecurityConfig())
    val buildSecurityState: StateFlow<com.pelvavo.mobile.data.BuildSecurityConfig> = _buildSecurityState.asStateFlow()

    init {
        refreshBuildSecurity()
    }

    /** Saves the protection modes and the active signing profile, then posts what changed. */
    fun saveBuildSecurity(config: com.pelvavo.mobile.data.BuildSecurityConfig) {
        viewModelScope.launch {
            val (previous, current) = kotlinx.coroutines.withContext(Dispatchers.IO) {
                val previous = buildSecurityStore.load()
                buildSecurityStore.save(config)
                previous to buildSecurityStore.load()
            }
            _buildSecurityState.value = current
            postMessage(buildSecurityChangeMessage(previous, current))
        }
    }

    /** Re-reads the stored config, e.g. after the KEYSTORE page changed the active signing profile. */
    fun refreshBuildSecurity() {
        viewModelScope.launch {
            _buildSecurityState.value = kotlinx.coroutines.withContext(Dispatchers.IO) { buildSecurityStore.load() }
        }
    }
    /** Gradle builds read "offline" from calnevia_build_settings (default true, AndroidGradleBridgeV2). */
    fun setOfflineBuild(offline: Boolean) {
        getApplication<Application>()
            .getSharedPreferences("calnevia_build_settings", android.content.Context.MODE_PRIVATE)
            .edit()
            .putBoolean("offline", offline)
            .apply()
    }
    // endregion build settings
}
