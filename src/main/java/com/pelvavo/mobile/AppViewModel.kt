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
    internal val _accountUiState = MutableStateFlow(AccountUiState()) // profile: provisional
    val accountUiState: StateFlow<AccountUiState> = _accountUiState.asStateFlow() // profile: provisional
    internal val _serviceUiState = MutableStateFlow(ServiceUiState()) // profile: provisional
    val serviceUiState: StateFlow<ServiceUiState> = _serviceUiState.asStateFlow() // profile: provisional

    // profile: provisional
    fun login(username: String, password: String, onFinished: (Boolean) -> Unit) {
        viewModelScope.launch { loginAccount(onFinished, username, password) }
    }

    // profile: provisional
    fun verifyLogin(challengeId: String, code: String, onFinished: (Boolean) -> Unit) {
        viewModelScope.launch { verifyLoginFlow(challengeId, code, onFinished) }
    }

    // profile: provisional
    fun resendLoginCode(challengeId: String) {
        viewModelScope.launch(Dispatchers.IO) { runCatching { resendLoginCodeFor(challengeId) } }
    }

    // profile: provisional
    fun requestRegistrationCode(email: String) {
        viewModelScope.launch(Dispatchers.IO) { runCatching { requestRegistrationCodeFor(email) } }
    }

    // profile: provisional
    fun register(
        username: String,
        email: String,
        password: String,
        code: String,
        captchaToken: String,
        captchaAnswer: Int,
        onFinished: (Boolean) -> Unit,
    ) {
        viewModelScope.launch { registerAccount(username, email, password, code, captchaToken, captchaAnswer, onFinished) }
    }

    // profile: provisional
    fun loadRegistrationCaptcha() {
        viewModelScope.launch {
            val captcha = kotlinx.coroutines.withContext(Dispatchers.IO) { runCatching { registrationCaptcha() }.getOrNull() }
            _accountUiState.update { it.copy(captcha = captcha) }
        }
    }

    // profile: provisional
    fun logout() {
        _accountUiState.value = AccountUiState()
    }

    // profile: provisional
    fun submitFeedback(message: String, contact: String, onFinished: (Boolean) -> Unit) {
        viewModelScope.launch { submitFeedbackAction(message, contact, onFinished) }
    }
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
    internal val _skillBookUiState = MutableStateFlow(SkillBookUiState(books = skillBookRepository.list())) // profile: provisional
    val skillBookUiState: StateFlow<SkillBookUiState> = _skillBookUiState.asStateFlow() // profile: provisional

    // profile: provisional
    fun setSkillBookInstalled(id: String, installed: Boolean) {
        skillBookRepository.setInstalled(id, installed)
        _skillBookUiState.update { it.copy(books = skillBookRepository.list()) }
    }

    // profile: provisional
    fun installSkillBookFromGithub(url: String, onFinished: (Boolean) -> Unit = {}) {
        _skillBookUiState.update { it.copy(isInstalling = true) }
        viewModelScope.launch {
            val result = runCatching { skillBookRepository.installFromGithub(url) }
            _skillBookUiState.update { it.copy(books = skillBookRepository.list(), isInstalling = false) }
            result.exceptionOrNull()?.let { postMessage(it.message ?: "技能书安装失败") }
            onFinished(result.isSuccess)
        }
    }
    // endregion AI

    // region MCP
    internal val _mcpUiState = MutableStateFlow(McpUiState()) // profile: provisional
    val mcpUiState: StateFlow<McpUiState> = _mcpUiState.asStateFlow() // profile: provisional

    // profile: provisional
    fun saveMcpServer(config: com.pelvavo.mobile.data.McpServerConfig) {
        _mcpUiState.update { state -> state.copy(servers = state.servers.filterNot { it.id == config.id } + config) }
    }

    // profile: provisional
    fun deleteMcpServer(serverId: String) {
        _mcpUiState.update { state -> state.copy(servers = state.servers.filterNot { it.id == serverId }) }
    }

    // profile: provisional
    fun testMcpServer(config: com.pelvavo.mobile.data.McpServerConfig) {
        _mcpUiState.update { it.copy(testingServerId = config.id) }
        viewModelScope.launch {
            val result = runCatching { com.pelvavo.mobile.data.McpClient().use { client -> client.test(config) } }
            _mcpUiState.update {
                it.copy(
                    testingServerId = null,
                    statusServerId = config.id,
                    statusMessage = result.fold({ count -> "连接成功，$count 个工具" }, { error -> error.message ?: "连接失败" }),
                )
            }
        }
    }

    // profile: provisional
    fun listMcpTools(
        config: com.pelvavo.mobile.data.McpServerConfig,
        onResult: (List<com.pelvavo.mobile.data.McpToolDefinition>) -> Unit,
    ) {
        viewModelScope.launch {
            onResult(runCatching { com.pelvavo.mobile.data.McpClient().use { client -> client.listTools(config) } }.getOrDefault(emptyList()))
        }
    }

    // profile: provisional
    fun startLocalMcpServer() {}

    // profile: provisional
    fun stopLocalMcpServer() {}

    // profile: provisional
    fun startMcpTunnel() {}

    // profile: provisional
    fun stopMcpTunnel() {}
    // endregion MCP

    // region build settings
    private val _buildSecurityState = MutableStateFlow(buildSecurityStore.load()) // profile: provisional
    val buildSecurityState: StateFlow<com.pelvavo.mobile.data.BuildSecurityConfig> = _buildSecurityState.asStateFlow() // profile: provisional

    // profile: provisional
    fun saveBuildSecurity(config: com.pelvavo.mobile.data.BuildSecurityConfig) {
        buildSecurityStore.save(config)
        _buildSecurityState.value = buildSecurityStore.load()
    }

    // profile: provisional
    fun refreshBuildSecurity() {
        _buildSecurityState.value = buildSecurityStore.load()
    }
    // endregion build settings
}
