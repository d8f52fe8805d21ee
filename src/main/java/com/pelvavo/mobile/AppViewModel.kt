/*
 * Holds the app's state as StateFlows that the screens collect, and turns each user action into a
 * coroutine in viewModelScope that does its disk or network work on Dispatchers.IO, then writes
 * the outcome back into the matching flow or posts a message. Projects, account, service bootstrap
 * and update, builds, extensions, AI conversations, MCP servers and build security each have their
 * own MutableStateFlow with a read-only view; the underscored ones are internal so package
 * extension functions can update them. The init block at the end seeds several flows from a local
 * startup snapshot, then starts project, extension and service loading, which in turn loads AI and
 * MCP state. executeCodexTool is the single switch over named host tools, and onCleared closes the
 * MCP server, tunnel, AI client and terminal.
 */
package com.pelvavo.mobile

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelvavo.mobile.data.AccountStore
import com.pelvavo.mobile.data.AiConversation
import com.pelvavo.mobile.data.AiConversationHistory
import com.pelvavo.mobile.data.AiProviderConfig
import com.pelvavo.mobile.data.AiRunMode
import com.pelvavo.mobile.data.AiRuntimeEventFormatter
import com.pelvavo.mobile.data.AiSkillBookRepository
import com.pelvavo.mobile.data.ApkInstallPreparer
import com.pelvavo.mobile.data.BuildSecurityConfig
import com.pelvavo.mobile.data.BuildSecurityStore
import com.pelvavo.mobile.data.CalneViaAiPrompt
import com.pelvavo.mobile.data.CalneViaMcpServer
import com.pelvavo.mobile.data.CalneViaServiceClient
import com.pelvavo.mobile.data.ChatCompletionsClient
import com.pelvavo.mobile.data.CodexAppServerClient
import com.pelvavo.mobile.data.CodexHistoryStore
import com.pelvavo.mobile.data.CodexHostToolResult
import com.pelvavo.mobile.data.CodexMessage
import com.pelvavo.mobile.data.CodexModelClient
import com.pelvavo.mobile.data.CodexRuntimeEvent
import com.pelvavo.mobile.data.ExtensionRepository
import com.pelvavo.mobile.data.LocalMcpServerConfig
import com.pelvavo.mobile.data.LocalMcpServerStore
import com.pelvavo.mobile.data.McpClient
import com.pelvavo.mobile.data.McpServerConfig
import com.pelvavo.mobile.data.McpServerStore
import com.pelvavo.mobile.data.McpToolDefinition
import com.pelvavo.mobile.data.McpTunnelManager
import com.pelvavo.mobile.data.McpTunnelStatus
import com.pelvavo.mobile.data.MobileApkBuilder
import com.pelvavo.mobile.data.ProjectRepository
import com.pelvavo.mobile.data.SecureProviderStore
import com.pelvavo.mobile.data.WorkspacePaths
import com.pelvavo.mobile.data.appUpdateDecision
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.LuaProjectSettings
import com.pelvavo.mobile.model.ProjectDraft
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.model.ProjectSearchMatch
import com.pelvavo.mobile.model.StudioExtension
import com.pelvavo.mobile.runtime.ApkBuildForegroundService
import com.pelvavo.mobile.runtime.BinaryBuildResult
import com.pelvavo.mobile.runtime.EmbeddedTerminalController
import com.pelvavo.mobile.runtime.ExtensionInstallService
import com.pelvavo.mobile.runtime.ExtensionInstallStateStore
import com.pelvavo.mobile.runtime.InteractiveTerminalSession
import com.pelvavo.mobile.runtime.InteractiveTerminalState
import com.pelvavo.mobile.runtime.LuaRunResult
import com.pelvavo.mobile.runtime.LuaRunner
import com.pelvavo.mobile.runtime.LuaSyntaxResult
import com.pelvavo.mobile.runtime.TerminalRunResult
import com.pelvavo.mobile.runtime.TerminalRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's state holder: it creates the repositories and clients, and the screens collect its
 * state flows. The AppViewModel.* extension functions and the small helper classes in this
 * package are its body.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Project storage shared by the editor calls and by executeCodexTool, so a file written by an
     * AI tool goes through the same repository as an editor save.
     */
    internal val repository = ProjectRepository(application)
    /**
     * Built from two BuildConfig base URLs, one for the service API and one for community
     * authentication, plus the application context.
     */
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
    /**
     * Not a separate validator: the getter returns the same LuaRunner instance that runs projects,
     * so validation and runs share one object.
     */
    internal val luaValidator get() = runner

    /**
     * Internal so the package's extension functions can update it directly; message is a one-shot
     * text that stays set until clearMessage resets it to null.
     */
    internal val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()
    /**
     * Written only by setActiveProject, by loadProjects when it re-resolves the open project, and
     * by deleteProject's success callback.
     */
    private val _activeProject = MutableStateFlow<LuaProject?>(null)
    val activeProject: StateFlow<LuaProject?> = _activeProject.asStateFlow()

    fun postMessage(text: String) {
        // Overwrites any message that has not been cleared yet, so only the latest text survives
        // when two actions post at once.
        _uiState.update { it.copy(message = text) }
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    fun setActiveProject(project: LuaProject?) {
        _activeProject.value = project
    }

    /**
     * Never seeds the starter project; only the init block passes seedStarter = true.
     */
    fun refreshProjects() = loadProjects(seedStarter = false)

    /** Lists the projects (seeding the starter project first at start) and the AndLua candidates. */
    private fun loadProjects(seedStarter: Boolean) {
        viewModelScope.launch {
            // LoadProjects returns a pair that onSuccess destructures into the project list and
            // the legacy AndLua candidates.
            runCatching { withContext(Dispatchers.IO) { LoadProjects(seedStarter, this@AppViewModel)() } }
                .onSuccess { (projects, legacy) ->
                    _uiState.update { it.copy(projects = projects, isLoading = false, legacyAndLuaProjects = legacy) }
                    // Replaces the open project with its fresh copy from the new list, matched by
                    // id, so screens see updated fields; if the id is no longer listed the old
                    // object is kept, which is why deleteProject clears it separately.
                    _activeProject.value?.let { active -> _activeProject.value = projects.firstOrNull { it.id == active.id } ?: active }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(isLoading = false) }
                    // On failure isLoading is turned off but the previously loaded project list
                    // stays in the state.
                    postMessage("项目加载失败：${error.message}")
                }
        }
    }

    /**
     * Shared wrapper for project changes: runs action on IO, then on success calls onSuccess on
     * the main dispatcher and reloads the project list; a failure only posts "failure：message".
     * onSuccess runs before the reload has finished, so it still sees the old uiState.projects.
     */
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
            // Needed because loadProjects falls back to the old active object when its id
            // disappears; without this line the deleted project would stay open.
            if (_activeProject.value?.id == project.id) _activeProject.value = null
        }

    fun setProjectIcon(project: LuaProject, uri: Uri) =
        projectAction("设置图标失败", { applyProjectIcon(project, uri) }) {}

    fun dismissLegacyAndLuaPrompt() {
        _uiState.update { it.copy(legacyAndLuaProjects = emptyList()) }
    }

    fun takeOverLegacyAndLuaProjects() {
        // The candidates are read before dismissLegacyAndLuaPrompt empties the list; swapping
        // these two lines would hand an empty list to the take-over.
        val candidates = _uiState.value.legacyAndLuaProjects
        dismissLegacyAndLuaPrompt()
        projectAction("接管失败", { takeOverLegacyAndLuaProjectsResult(candidates) }) { projects ->
            postMessage("已接管 ${projects.size} 个项目")
        }
    }

    internal val accountStore = AccountStore(application)
    internal val _accountUiState = MutableStateFlow(AccountUiState())
    val accountUiState: StateFlow<AccountUiState> = _accountUiState.asStateFlow()
    internal val _serviceUiState = MutableStateFlow(ServiceUiState())
    val serviceUiState: StateFlow<ServiceUiState> = _serviceUiState.asStateFlow()
    internal val _appUpdateUiState = MutableStateFlow(AppUpdateUiState())
    val appUpdateUiState: StateFlow<AppUpdateUiState> = _appUpdateUiState.asStateFlow()
    /**
     * Generated once per view-model instance, so it stays the same across every call made while
     * this instance lives.
     */
    internal val analyticsSessionId: String = UUID.randomUUID().toString()
    /**
     * Holds the running refresh so refreshAccount can check isActive and skip a second concurrent
     * refresh.
     */
    private var accountRefreshJob: Job? = null

    /** Loads the stored account, checks the service (announcements, update) and the AI prompt; called from init. */
    internal fun startServiceWork() {
        // Each of these launches its own coroutine and returns at once, so the four loads run
        // concurrently; the order only decides which starts first.
        refreshAccount()
        refreshService()
        loadAiWork()
        loadMcpWork()
    }

    internal fun accountNotice(text: String) {
        _accountUiState.update { it.copy(notice = text) }
    }

    fun loadRegistrationCaptcha() {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { registrationCaptcha() } }
                .onSuccess { captcha -> _accountUiState.update { it.copy(captcha = captcha) } }
                .onFailure { error -> accountNotice(error.message ?: "验证码加载失败") }
        }
    }

    fun trackEvent(name: String) {
        // Runs directly on Dispatchers.IO and swallows every failure, so a tracking error never
        // reaches the user.
        viewModelScope.launch(Dispatchers.IO) { runCatching { trackEventAction(name) } }
    }

    /** Shows the stored account and refreshes its token; a call while one is running is dropped (MainActivity and CalneViaApp both call it on resume). */
    fun refreshAccount() {
        if (accountRefreshJob?.isActive == true) return
        accountRefreshJob = viewModelScope.launch {
            val stored = withContext(Dispatchers.IO) { LoadStoredAccount(this@AppViewModel)() }
            // No stored record at all: both the account and any pending login challenge are
            // cleared from the state.
            if (stored == null) {
                _accountUiState.update { it.copy(account = null, pendingChallenge = null) }
                return@launch
            }
            // The stored account is shown first, so the screen has a value even if the token
            // refresh below fails or is slow.
            _accountUiState.update { it.copy(account = stored.account, pendingChallenge = stored.pendingChallenge) }
            // A token refresh needs both a signed-in account and a refresh token; a record holding
            // only a pending challenge stops here.
            if (stored.account == null || stored.refreshToken.isBlank()) return@launch
            runCatching {
                withContext(Dispatchers.IO) {
                    // The refreshed record is saved inside the same IO block before it is
                    // returned; if either step throws, the displayed account stays the stored one
                    // and no message is posted.
                    RefreshAccountToken(this@AppViewModel, stored)().also { SaveRefreshedAccount(this@AppViewModel, it)() }
                }
            }.onSuccess { refreshed -> _accountUiState.update { it.copy(account = refreshed.account) } }
        }
    }

    fun login(username: String, password: String, onFinished: (Boolean) -> Unit = {}) {
        // isLoading is set synchronously before launching, so the form shows the busy state even
        // before the coroutine starts.
        _accountUiState.update { it.copy(isLoading = true) }
        viewModelScope.launch { loginAccount(onFinished, username, password) }
    }

    fun verifyLogin(challengeId: String, code: String, onFinished: (Boolean) -> Unit = {}) {
        _accountUiState.update { it.copy(isLoading = true) }
        // Only the code is trimmed; the challenge id is passed exactly as given.
        viewModelScope.launch { verifyLoginFlow(challengeId, code.trim(), onFinished) }
    }

    fun resendLoginCode(challengeId: String) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { resendLoginCodeFor(challengeId) } }
                .onSuccess { accountNotice("验证码已重新发送") }
                .onFailure { error -> accountNotice(error.message ?: "验证码发送失败") }
        }
    }

    fun requestRegistrationCode(email: String) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { requestRegistrationCodeFor(email) } }
                .onSuccess { accountNotice("验证码已发送，请查收邮箱") }
                .onFailure { error -> accountNotice(error.message ?: "验证码发送失败") }
        }
    }

    fun register(
        username: String,
        email: String,
        password: String,
        code: String,
        captchaToken: String,
        captchaAnswer: Int,
        onFinished: (Boolean) -> Unit = {},
    ) {
        _accountUiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            registerAccount(username, email, password, code, captchaToken, captchaAnswer, onFinished)
        }
    }

    fun logout() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val stored = accountStore.load()
                // The server logout is attempted only with a non-blank token, and its failure is
                // ignored; the local clear on the next line happens either way.
                if (stored != null && stored.token.isNotBlank()) {
                    runCatching { communityLogoutRequest(stored.token, stored) }
                }
                accountStore.clear()
            }
            // Replaces the whole account state, dropping any captcha, challenge or loading flag,
            // not just the account.
            _accountUiState.value = AccountUiState(notice = "已退出登录")
        }
    }

    /** Bootstrap: announcements and support links, then the update prompt from appUpdateDecision. */
    fun refreshService() {
        _serviceUiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            // FetchBootstrap runs on IO; on success the service state is rebuilt from scratch
            // rather than copied.
            runCatching { withContext(Dispatchers.IO) { FetchBootstrap(this@AppViewModel)() } }
                .onSuccess { bootstrap ->
                    _serviceUiState.value = ServiceUiState(
                        isLoading = false,
                        announcements = bootstrap.announcements,
                        support = bootstrap.support,
                    )
                    // A bootstrap without a release leaves the update state untouched.
                    val release = bootstrap.release ?: return@onSuccess
                    // Compares the installed BuildConfig.VERSION_CODE with the release;
                    // decision.mandatory becomes forceUpdate in the prompt.
                    val decision = appUpdateDecision(BuildConfig.VERSION_CODE, release)
                    // When no update is available the previous update state is not reset, so an
                    // earlier prompt or error is kept.
                    if (decision.available) {
                        _appUpdateUiState.value = AppUpdateUiState(
                            visible = true,
                            versionName = release.versionName,
                            versionCode = release.versionCode,
                            minimumVersionCode = release.minimumVersionCode,
                            forceUpdate = decision.mandatory,
                            downloadUrl = release.downloadUrl,
                            apkSha256 = release.apkSha256,
                            releaseNotes = release.releaseNotes,
                        )
                    }
                }
                .onFailure { _serviceUiState.update { it.copy(isLoading = false) } }
        }
    }

    /** Downloads the update APK, checks its SHA-256 and opens the system installer. */
    fun installUpdate() {
        // The update state is read once before launching, so a dismiss or a later refresh does not
        // change which URL and checksum this download uses.
        val update = _appUpdateUiState.value
        if (update.downloadUrl.isBlank()) return
        // Clears the previous error so the dialog does not show a stale failure while the new
        // download runs.
        _appUpdateUiState.update { it.copy(error = null) }
        viewModelScope.launch {
            // Download failures and installer-launch failures are reported separately: the first
            // as "更新下载失败", the second as "无法打开安装器" when the exception has no message.
            runCatching { withContext(Dispatchers.IO) { downloadUpdateApk(update) } }
                .onSuccess { apk -> runCatching { openApkInstaller(apk) }.onFailure { error -> _appUpdateUiState.update { it.copy(error = error.message ?: "无法打开安装器") } } }
                .onFailure { error -> _appUpdateUiState.update { it.copy(error = error.message ?: "更新下载失败") } }
        }
    }

    fun dismissUpdate() {
        _appUpdateUiState.update { it.copy(visible = false) }
    }

    fun openUpdateInBrowser() {
        val url = _appUpdateUiState.value.downloadUrl
        if (url.isBlank()) return
        runCatching {
            getApplication<Application>().startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { postMessage("无法打开浏览器") }
    }

    fun submitFeedback(message: String, contact: String, onFinished: (Boolean) -> Unit = {}) {
        viewModelScope.launch { submitFeedbackAction(message, contact, onFinished) }
    }

    /**
     * Blocking network and file I/O; installUpdate calls it only inside Dispatchers.IO.
     */
    private fun downloadUpdateApk(update: AppUpdateUiState): File {
        val directory = File(getApplication<Application>().cacheDir, "updates").apply { mkdirs() }
        // Named after versionCode, so downloading the same version again overwrites the earlier
        // file instead of adding a new one.
        val target = File(directory, "CalneVia-${update.versionCode}.apk")
        val connection = URL(update.downloadUrl).openConnection() as HttpURLConnection
        // 15 seconds to connect and 60 seconds between reads, both in milliseconds.
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        try {
            // Any status outside 200..299 throws IllegalStateException with the HTTP code; this
            // sits inside try so the connection is still disconnected.
            check(connection.responseCode in 200..299) { "更新下载失败：HTTP ${connection.responseCode}" }
            // The hash is computed while the bytes are written, so the file is read only once, in
            // 64 KiB chunks.
            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        // InputStream.read returns -1 at end of stream; a return of 0 just loops
                        // again.
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Each byte becomes two lowercase hex digits, e.g. byte 0x0a becomes "0a", so a
            // SHA-256 digest gives a 64-character string.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // A blank apkSha256 skips the check entirely; otherwise the comparison ignores case,
            // so an upper-case hex checksum from the server still matches.
            if (update.apkSha256.isNotBlank() && !actual.equals(update.apkSha256, ignoreCase = true)) {
                // The mismatching file is deleted before error throws, so a bad APK is not left in
                // the cache.
                target.delete()
                error("更新安装包校验失败")
            }
            return target
        } finally {
            connection.disconnect()
        }
    }

    // Opens the system installer for an APK (update or project build) through the app's FileProvider.
    internal fun openApkInstaller(apk: File) {
        val context = getApplication<Application>()
        // The installer is given the file that ApkInstallPreparer.prepare returns, not necessarily
        // apk itself.
        val prepared = ApkInstallPreparer.prepare(context, apk)
        // The authority is the package name plus ".fileprovider"; it must match the FileProvider
        // declared for this app or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", prepared)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    /**
     * One execution directory under filesDir, shared by TerminalRunner, the embedded terminal and
     * every project terminal session.
     */
    private val terminalExecutionRoot = File(application.filesDir, "terminal-exec")
    internal val terminalRunner = TerminalRunner(extensionRepository, terminalExecutionRoot)
    /**
     * Null until embeddedTerminal is first called; closeTerminal does nothing while it is still
     * null.
     */
    private var embeddedTerminalController: EmbeddedTerminalController? = null

    /** The full-screen terminal's controller: one per view model, created on first use. */
    fun embeddedTerminal(): EmbeddedTerminalController =
        embeddedTerminalController ?: EmbeddedTerminalController(
            getApplication(),
            extensionRepository,
            WorkspacePaths.appRoot(),
            terminalExecutionRoot,
        ).also { embeddedTerminalController = it }

    /** Stops the terminal's shell; the lead's onCleared calls it. */
    internal fun closeTerminal() {
        // The controller object is kept after stop; only its shell is stopped.
        embeddedTerminalController?.stop()
    }

    internal suspend fun validateSource(
        project: LuaProject,
        file: File,
        content: String,
    ): LuaSyntaxResult = validateSourceBody(file, content, project)

    suspend fun projectFiles(project: LuaProject): List<File> =
        withContext(Dispatchers.IO) { repository.editableFiles(project) }

    suspend fun readFile(project: LuaProject, file: File): String =
        withContext(Dispatchers.IO) { repository.readText(project, file) }

    fun saveFile(project: LuaProject, file: File, content: String, onSaved: (Boolean) -> Unit) {
        viewModelScope.launch {
            // A failure posts "保存失败" and still calls onSaved(false), so the editor learns the
            // outcome in both cases.
            val saved = runCatching { withContext(Dispatchers.IO) { saveFileContent(project, file, content) } }
                .onFailure { postMessage("保存失败：${it.message}") }
                .isSuccess
            onSaved(saved)
        }
    }

    fun createFile(project: LuaProject, relativePath: String, onCreated: (File) -> Unit) {
        viewModelScope.launch {
            // The new file is created with empty content.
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
            // The file is deleted on IO; onDeleted is called only after success.
            runCatching { withContext(Dispatchers.IO) { DeleteProjectFileCall(this@AppViewModel, project, file)() } }
                .onSuccess { onDeleted() }
                .onFailure { postMessage("删除失败：${it.message}") }
        }
    }

    fun exportSourceArchive(project: LuaProject) {
        viewModelScope.launch {
            // On success the message carries the absolute path of the exported archive.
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
            // The persisted project returned by persistProjectSettings becomes the active project
            // before the list reload, and onFinished receives it with a null error.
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
        // Called inside a coroutine because the two-argument extension it resolves to needs one;
        // the empty lambda ignores its completion.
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
                // Each match's relativePath is recomputed as a File relative to the project root,
                // e.g. root /p and file /p/src/main.lua give src/main.lua.
                repository.searchProject(project, query).map { it.copy(relativePath = it.file.relativeTo(project.root)) }
            }
            // onResult runs back on the main dispatcher after the IO search returns.
            onResult(matches)
        }
    }

    fun validateFile(project: LuaProject, file: File, content: String, onFinished: (LuaSyntaxResult) -> Unit) {
        viewModelScope.launch { validateSourceAndReport(project, file, content, onFinished) }
    }

    fun runProjectInBackground(project: LuaProject, onFinished: (LuaRunResult) -> Unit) {
        viewModelScope.launch { runProject(project, onFinished) }
    }

    /** Projects that aren't Lua run through TerminalRunner; a runner that can't start its tool fails the run. */
    fun runProjectInTerminal(project: LuaProject, onFinished: (TerminalRunResult) -> Unit) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // A runner exception becomes a failed TerminalRunResult whose output is the
                // exception message (empty if none), so onFinished is still called.
                runCatching { terminalRunner.run(project) }.getOrElse { TerminalRunResult(false, it.message.orEmpty(), 0L) }
            }
            // Called back on the main dispatcher once the IO run has returned.
            notifyTerminalRunFinished(result, onFinished)
        }
    }

    /** The project's shell for the Workbench's inline terminal; the caller closes it. */
    fun projectTerminalSession(
        project: LuaProject,
        onOutput: (String) -> Unit,
        onState: (InteractiveTerminalState) -> Unit,
    ) = InteractiveTerminalSession(
        getApplication(), extensionRepository, project.root, terminalExecutionRoot, project.language, onOutput, onState,
    )

    internal val _apkBuildUiState = MutableStateFlow(ApkBuildUiState())
    val apkBuildUiState: StateFlow<ApkBuildUiState> = _apkBuildUiState.asStateFlow()
    internal val _binaryBuildUiState = MutableStateFlow(BinaryBuildUiState())
    val binaryBuildUiState: StateFlow<BinaryBuildUiState> = _binaryBuildUiState.asStateFlow()
    /**
     * Lazy, so MobileApkBuilder is not created until the first buildApk call and is then reused
     * for every later build.
     */
    private val apkBuilder by lazy {
        MobileApkBuilder(application, extensionRepository, buildSecurityStore)
    }
    /**
     * Set while a build runs and cleared when it ends, so cancelApkBuild has a job to cancel.
     */
    private var apkBuildJob: Job? = null

    /**
     * Builds a release APK: MobileApkBuilder packages Lua projects itself and hands Java projects to
     * NativeJavaApkBuilder (Gradle as fallback) and Flutter projects to FlutterApkBuilder.
     * Progress goes to apkBuildUiState and to the ApkBuildForegroundService notification.
     */
    fun buildApk(project: LuaProject) {
        // Only one APK build at a time; a second call while one runs is ignored rather than
        // queued.
        if (_apkBuildUiState.value.isBuilding) return
        val app = getApplication<Application>()
        // The state is replaced wholesale, dropping the previous build's result; progress starts
        // at 0.02 so the bar shows movement at once.
        _apkBuildUiState.value = ApkBuildUiState(
            projectId = project.id,
            isBuilding = true,
            progress = 0.02f,
            stage = "正在准备构建",
            logs = listOf("正在准备构建"),
            canCancel = true,
        )
        // The foreground service is started before the coroutine, so the notification exists when
        // the first progress update arrives.
        ApkBuildForegroundService.begin(app, project.name)
        apkBuildJob = viewModelScope.launch {
            // -1 and an empty stage ensure that the first progress callback always updates the
            // notification.
            var notifiedPercent = -1
            var notifiedStage = ""
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // In the callback a stage equal to the last log line is not logged again, and
                    // only the last 200 lines are kept.
                    apkBuilder.build(project) { progress, stage ->
                        _apkBuildUiState.update { state ->
                            state.copy(
                                progress = progress.coerceIn(0f, 1f),
                                stage = stage,
                                logs = if (state.logs.lastOrNull() == stage) state.logs else (state.logs + stage).takeLast(200),
                            )
                        }
                        // Progress is clamped and truncated to a whole percent, e.g. 0.451 and
                        // 0.459 both give 45, so the notification is updated only when the percent
                        // or the stage text changes, not on every callback.
                        val percent = (progress.coerceIn(0f, 1f) * 100).toInt()
                        if (percent != notifiedPercent || stage != notifiedStage) {
                            notifiedPercent = percent
                            notifiedStage = stage
                            ApkBuildForegroundService.update(app, project.name, progress, stage)
                        }
                    }
                }
            }
            // Cleared before the result is handled, so the finished job is not held after the
            // build ends.
            apkBuildJob = null
            result.onSuccess { apk ->
                ApkBuildForegroundService.complete(app, project.name, apk)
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
                val cancelled = error is CancellationException
                // A cancellation is passed to the service as an IllegalStateException carrying
                // "APK 构建已取消", so it reports that text instead of the raw cancellation.
                ApkBuildForegroundService.fail(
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
        // Does nothing when no build runs; canCancel is turned off at once so the button cannot
        // send a second cancel.
        if (!_apkBuildUiState.value.isBuilding) return
        _apkBuildUiState.update { it.copy(stage = "正在取消构建", canCancel = false) }
        // The final "构建已取消" state is written by buildApk's failure branch, not here.
        apkBuildJob?.cancel(CancellationException("APK 构建已取消"))
    }

    fun dismissApkBuildResult() {
        // Blocked while building, so the progress of a running build cannot be wiped.
        if (_apkBuildUiState.value.isBuilding) return
        _apkBuildUiState.value = ApkBuildUiState()
    }

    /** True when the last APK build stopped because the offline Gradle cache lacks dependencies ("需要在线补齐构建依赖"). */
    fun apkBuildNeedsOnline(state: ApkBuildUiState = _apkBuildUiState.value): Boolean =
        state.success == false && state.resultMessage.orEmpty().contains("离线构建缺少")

    /** "切换在线构建": turns offline Gradle builds off and builds the project again. */
    fun switchToOnlineBuild(project: LuaProject) {
        // The preference is set before the new build starts; SharedPreferences.apply updates the
        // in-memory value at once, so the build below reads offline = false.
        setOfflineBuild(false)
        // Clears the failed result first; if a build is still running, both this call and buildApk
        // return without doing anything.
        dismissApkBuildResult()
        buildApk(project)
    }

    /** Native binaries (C, C++, Go, Rust, JavaScript) through TerminalRunner.buildBinary, with the progress sheet. */
    fun buildBinary(project: LuaProject, onFinished: (Result<BinaryBuildResult>) -> Unit = {}) {
        // Only one binary build at a time; there is no job field, so it cannot be cancelled.
        if (_binaryBuildUiState.value.isBuilding) return
        _binaryBuildUiState.value = BinaryBuildUiState(project.id, isBuilding = true, progress = 0.02f, stage = "正在准备构建", logs = listOf("正在准备构建"))
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // Unlike the APK log, every stage is appended even when it repeats the last
                    // line, capped at the last 200 entries.
                    terminalRunner.buildBinary(project) { progress, stage ->
                        _binaryBuildUiState.update { state ->
                            state.copy(progress = progress.coerceIn(0f, 1f), stage = stage, logs = (state.logs + stage).takeLast(200))
                        }
                    }
                }
            }
            // The Result, success or failure, goes to finishBinaryBuild together with the caller's
            // onFinished.
            finishBinaryBuild(onFinished, result, project)
        }
    }

    fun dismissBinaryBuildResult() {
        if (_binaryBuildUiState.value.isBuilding) return
        _binaryBuildUiState.value = BinaryBuildUiState()
    }

    /** Example: 1_572_864 bytes gives "1.5 MB". */
    fun formatArtifactSize(bytes: Long): String = when {
        // Thresholds are powers of 1024: 1023 gives "1023 B", 1536 gives "1.5 KB"; gigabytes get
        // two decimals. Locale.US keeps '.' as the decimal mark whatever the device locale.
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
        else -> String.format(Locale.US, "%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0)
    }

    internal val _extensionUiState = MutableStateFlow(ExtensionUiState())
    val extensionUiState: StateFlow<ExtensionUiState> = _extensionUiState.asStateFlow()
    internal var lastHandledInstallUpdate = 0L

    /** Startup work of the extension store; called once from init. */
    internal fun startExtensionWork() {
        // A cleanup failure is ignored so that the extension list is still refreshed afterwards on
        // the same IO coroutine.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { cleanupRetiredExtensionsAtStartup() }
            refreshExtensions()
        }
        viewModelScope.launch {
            // collect suspends as long as observeAll keeps emitting, so this second coroutine
            // lives with viewModelScope and hands every install-state value to
            // ExtensionInstallerCollector.
            ExtensionInstallStateStore.observeAll(getApplication()).collect(ExtensionInstallerCollector(this@AppViewModel))
        }
    }

    fun refreshExtensions(force: Boolean = false) {
        viewModelScope.launch {
            runCatching {
                // force is passed through to ListExtensions; refreshExtensions with no argument
                // passes false.
                withContext(Dispatchers.IO) { ListExtensions(force, this@AppViewModel)() }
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
                withContext(Dispatchers.IO) {
                    // The catalog is refreshed first and the list read after it on the same IO
                    // call, so the returned list reflects the new catalog.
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

    fun toggleExtension(extension: StudioExtension, enabled: Boolean) {
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { applyExtensionEnabled(extension, enabled) }
            }.onFailure { error -> postMessage(error.message ?: "扩展状态修改失败") }
            // Reloaded with force whether or not the toggle succeeded, so the switch shows the
            // stored state after a failure.
            refreshExtensions(force = true)
        }
    }

    fun installCatalogExtension(extension: StudioExtension) {
        // These four only send the extension id to ExtensionInstallService; none of them writes
        // _extensionUiState directly.
        ExtensionInstallService.install(getApplication(), extension.id)
    }

    fun pauseExtensionInstall(extension: StudioExtension) {
        ExtensionInstallService.pause(getApplication(), extension.id)
    }

    fun resumeExtensionInstall(extension: StudioExtension) {
        ExtensionInstallService.resume(getApplication(), extension.id)
    }

    fun cancelExtensionInstall(extension: StudioExtension) {
        ExtensionInstallService.cancel(getApplication(), extension.id)
    }

    /** Starts the companion app's setup activity, or its launcher activity when none is named. */
    fun openCompanionExtension(extension: StudioExtension) {
        val context = getApplication<Application>()
        val packageName = extension.companionPackageName ?: run {
            postMessage("未找到扩展应用")
            return
        }
        // A named setup activity gives an explicit component intent; otherwise the package's
        // launch intent is used, which getLaunchIntentForPackage returns as null when there is
        // none.
        val intent = extension.companionSetupActivity?.let { Intent().setClassName(packageName, it) }
            ?: context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            postMessage("未找到扩展应用")
            return
        }
        // NEW_TASK is required because the activity starts from the application context; a failure
        // posts the exception message.
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { error -> postMessage(error.message ?: "无法打开扩展应用") }
    }

    fun uninstallExtension(extension: StudioExtension) {
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { uninstallExtensionAction(extension) }
            }.onSuccess { removed ->
                postMessage(if (removed) "扩展已卸载" else "扩展未安装")
            }.onFailure { error -> postMessage(error.message ?: "扩展卸载失败") }
            // Reloaded with force after uninstalling, whatever the outcome.
            refreshExtensions(force = true)
        }
    }

    internal val aiProviderStore = SecureProviderStore(application)
    private val codexClient = CodexAppServerClient(application)
    private val chatCompletionsClient = ChatCompletionsClient()
    private val codexModelClient = CodexModelClient()
    /**
     * Alias, not a second runner: AI tool commands and builds run through the same TerminalRunner
     * as the terminal screen.
     */
    private val codexToolRunner get() = terminalRunner
    /**
     * Created once at construction and used by loadAiWork as the only conversation when the stored
     * history is empty.
     */
    internal val initialAiConversation: AiConversation = codexHistoryStore.newConversation()
    internal val _codexUiState = MutableStateFlow(CodexUiState())
    val codexUiState: StateFlow<CodexUiState> = _codexUiState.asStateFlow()
    private val _aiProviderConfig = MutableStateFlow(AiProviderConfig())
    val aiProviderConfig: StateFlow<AiProviderConfig> = _aiProviderConfig.asStateFlow()
    internal val _skillBookUiState = MutableStateFlow(SkillBookUiState())
    val skillBookUiState: StateFlow<SkillBookUiState> = _skillBookUiState.asStateFlow()
    /**
     * Held so cancelCodexTask can cancel the running AI task.
     */
    private var codexJob: Job? = null
    /** Files that the AI's tools wrote; the Workbench shows them again (OpenFileCollector). */
    internal val changedFiles = MutableSharedFlow<File>(extraBufferCapacity = 16)
    /**
     * Null until the prompt fetch in loadAiWork succeeds; runCodexTask then uses only the
     * skill-book prompt.
     */
    @Volatile private var serverAiPrompt: CalneViaAiPrompt? = null

    // Provider config, conversation history, skill books and the service's AI prompt.
    private fun loadAiWork() {
        viewModelScope.launch {
            val config = withContext(Dispatchers.IO) { aiProviderStore.load() }
            _aiProviderConfig.value = config
            // Only fills conversations when none exist; init has normally already put the startup
            // history there, so this branch runs only when that history was empty.
            if (_codexUiState.value.conversations.isEmpty()) {
                val history = withContext(Dispatchers.IO) { codexHistoryStore.load() }
                val conversations = history.conversations.ifEmpty { listOf(initialAiConversation) }
                _codexUiState.update {
                    it.copy(
                        conversations = conversations.sortedWith(UpdatedAtComparator()),
                        activeConversationId = history.activeConversationId ?: conversations.first().id,
                    )
                }
            }
            refreshSkillBooks()
            // Fetched after the skill-book refresh has been launched; a failure is ignored and the
            // previous prompt, if any, stays in use.
            runCatching { withContext(Dispatchers.IO) { FetchAiPrompt(this@AppViewModel)() } }
                .onSuccess { prompt ->
                    serverAiPrompt = prompt
                    _codexUiState.update { it.copy(promptVersion = prompt.version) }
                }
        }
    }

    fun saveAiProviderConfig(config: AiProviderConfig) {
        // The state changes immediately and the save runs later on IO; a save failure is not
        // reported.
        _aiProviderConfig.value = config
        viewModelScope.launch(Dispatchers.IO) { aiProviderStore.save(config) }
    }

    fun loadModels(config: AiProviderConfig = _aiProviderConfig.value) {
        // isLoadingModels is set before the request; both the success and the failure branch turn
        // it off again.
        _codexUiState.update { it.copy(isLoadingModels = true) }
        viewModelScope.launch {
            runCatching { codexModelClient.listModels(config) }
                .onSuccess { models -> _codexUiState.update { it.copy(models = models, isLoadingModels = false) } }
                .onFailure { error ->
                    _codexUiState.update { it.copy(isLoadingModels = false) }
                    postMessage(error.message ?: "模型列表加载失败")
                }
        }
    }

    fun sendCodexMessage(text: String) {
        val content = text.trim()
        // Blank text, or a send while a task runs, is ignored; only one AI task runs at a time.
        if (content.isBlank() || _codexUiState.value.isSending) return
        val now = System.currentTimeMillis()
        val current = _codexUiState.value.activeConversation
            ?: codexHistoryStore.newConversation(activeProject.value?.id, now)
        val conversation = current.copy(
            title = if (current.messages.isEmpty()) CodexHistoryStore.titleFrom(content) else current.title,
            updatedAt = now,
            projectId = current.projectId ?: activeProject.value?.id,
            messages = current.messages + CodexMessage(now, "user", content),
        )
        storeConversation(conversation)
        _codexUiState.update {
            // The empty assistant placeholder is stamped now + 1, so it sorts after the user
            // message sent at now.
            it.copy(isSending = true, runtimeEvents = emptyList(), streamingMessage = CodexMessage(now + 1, "assistant", ""))
        }
        codexJob = viewModelScope.launch {
            // A cancellation is caught and turned into the answer "任务已取消", so the coroutine
            // continues and saves the conversation below; any other error becomes "任务失败：…".
            val answer = try {
                runCodexTask(conversation)
            } catch (error: CancellationException) {
                "任务已取消"
            } catch (error: Throwable) {
                "任务失败：${error.message ?: error.javaClass.simpleName}"
            }
            val finishedAt = System.currentTimeMillis()
            // Stores the snapshot taken at send time plus the answer, so the stored title and
            // messages are those of that snapshot.
            storeConversation(
                conversation.copy(
                    updatedAt = finishedAt,
                    messages = conversation.messages + CodexMessage(finishedAt, "assistant", answer),
                )
            )
            // Cleared only after the final answer is stored, so the placeholder disappears
            // together with the saved reply.
            _codexUiState.update { it.copy(isSending = false, streamingMessage = null) }
        }
    }

    fun cancelCodexTask() {
        // Stops whichever runtime is active, then cancels the coroutine, whose catch turns the
        // cancellation into the stored "任务已取消" answer.
        codexClient.cancelActiveTask()
        chatCompletionsClient.cancelActiveRequest()
        codexJob?.cancel()
    }

    fun newCodexConversation() {
        // Blocked while a task runs, like selecting or deleting a conversation, so the running
        // task's conversation stays active.
        if (_codexUiState.value.isSending) return
        storeConversation(codexHistoryStore.newConversation(activeProject.value?.id))
    }

    fun selectCodexConversation(id: String) {
        if (_codexUiState.value.isSending) return
        _codexUiState.update { it.copy(activeConversationId = id) }
        saveCodexHistory()
    }

    fun renameCodexConversation(id: String, title: String) {
        // ifBlank with return leaves the function, so a blank or all-space title changes nothing;
        // renaming is not blocked while sending.
        val name = title.trim().ifBlank { return }
        _codexUiState.update { state ->
            state.copy(conversations = state.conversations.map { if (it.id == id) it.copy(title = name) else it })
        }
        saveCodexHistory()
    }

    fun deleteCodexConversation(id: String) {
        if (_codexUiState.value.isSending) return
        // Deleting the last conversation replaces it with a new empty one, so the list is never
        // empty; the active id is kept if it survives, otherwise the first remaining conversation
        // becomes active.
        _codexUiState.update { state ->
            val remaining = state.conversations.filterNot { it.id == id }
                .ifEmpty { listOf(codexHistoryStore.newConversation(activeProject.value?.id)) }
            state.copy(
                conversations = remaining,
                activeConversationId = state.activeConversationId.takeIf { active -> remaining.any { it.id == active } }
                    ?: remaining.first().id,
            )
        }
        saveCodexHistory()
    }

    fun refreshSkillBooks() {
        viewModelScope.launch {
            // Read on IO, then only books is replaced in the state.
            val books = withContext(Dispatchers.IO) { ListSkillBooks(this@AppViewModel)() }
            _skillBookUiState.update { it.copy(books = books) }
        }
    }

    fun setSkillBookInstalled(id: String, installed: Boolean) {
        viewModelScope.launch {
            // The flag is written on IO and the list is re-read afterwards, so the screen shows
            // what was stored.
            withContext(Dispatchers.IO) { skillBookRepository.setInstalled(id, installed) }
            refreshSkillBooks()
        }
    }

    fun installSkillBookFromGithub(url: String, onFinished: (Boolean) -> Unit = {}) {
        _skillBookUiState.update { it.copy(isInstalling = true) }
        viewModelScope.launch {
            // Success posts the number of installed books; a failure posts its message.
            val result = runCatching { skillBookRepository.installFromGithub(url.trim()) }
            result.onSuccess { books -> postMessage("已安装 ${books.size} 本技能书") }
                .onFailure { error -> postMessage(error.message ?: "技能书安装失败") }
            val books = withContext(Dispatchers.IO) { ListSkillBooks(this@AppViewModel)() }
            _skillBookUiState.value = SkillBookUiState(books = books, isInstalling = false)
            // onFinished is told only whether the install succeeded, after the list has been
            // reloaded.
            onFinished(result.isSuccess)
        }
    }

    /** Runs one host tool for the Codex runtime, the Chat Completions loop and the local MCP server. */
    internal suspend fun executeCodexTool(name: String, arguments: JSONObject): CodexHostToolResult = withContext(Dispatchers.IO) {
        // optString returns an empty string when "path" is missing, so tools that take a path get
        // "" rather than null.
        val path = arguments.optString("path")
        when (name) {
            "list_projects" -> CodexHostToolResult(
                repository.listProjects().joinToString("\n") { "${it.id}\t${it.name}\t${it.language.name}\t${it.root.absolutePath}" }
                    .ifBlank { "还没有项目" }
            )
            "create_project" -> {
                // A missing template falls back to "空白项目"; name and package name are trimmed, and
                // the language is read with ProjectLanguage.fromStorage.
                val project = repository.createProject(
                    ProjectDraft(
                        name = arguments.optString("name").trim(),
                        packageName = arguments.optString("package_name").trim(),
                        language = ProjectLanguage.fromStorage(arguments.optString("language")),
                        template = arguments.optString("template").ifBlank { "空白项目" },
                    )
                )
                // Safe to call from this IO thread, because refreshProjects only launches a
                // coroutine in viewModelScope.
                refreshProjects()
                CodexHostToolResult("已创建项目 ${project.name}（${project.id}）：${project.root.absolutePath}")
            }
            "open_project" -> {
                val project = toolProject(arguments)
                setActiveProject(project)
                CodexHostToolResult("已打开项目 ${project.name}")
            }
            "list_files" -> {
                val project = toolProject(arguments)
                CodexHostToolResult(
                    repository.editableFiles(project).joinToString("\n") { it.relativeTo(project.root).invariantSeparatorsPath }
                        .ifBlank { "项目中没有可编辑文件" }
                )
            }
            "list_directory" -> {
                val project = toolProject(arguments)
                // A blank path lists the project root; otherwise the path is resolved through the
                // repository, and require fails when it is not an existing directory.
                val directory = if (path.isBlank()) project.root else repository.resolveProjectFile(project, path)
                require(directory.isDirectory) { "目录不存在：$path" }
                CodexHostToolResult(
                    SortedEntriesCall(directory)().joinToString("\n") { if (it.isDirectory) "${it.name}/" else it.name }
                        .ifBlank { "目录为空" }
                )
            }
            "read_file" -> {
                val project = toolProject(arguments)
                CodexHostToolResult(repository.readText(project, repository.resolveProjectFile(project, path)))
            }
            "write_file" -> {
                val project = toolProject(arguments)
                val file = repository.resolveProjectFile(project, path)
                repository.saveText(project, file, arguments.optString("content"))
                // Tells any collector, such as the Workbench, that an AI tool changed this file.
                changedFiles.tryEmit(file)
                CodexHostToolResult("已写入 $path")
            }
            "create_directory" -> {
                val project = toolProject(arguments)
                val directory = repository.resolveProjectFile(project, path)
                // isDirectory short-circuits, so an existing directory counts as success and
                // mkdirs runs only when it is missing.
                check(directory.isDirectory || directory.mkdirs()) { "目录创建失败：$path" }
                CodexHostToolResult("已创建目录 $path")
            }
            "move_file" -> {
                val project = toolProject(arguments)
                // Paths are passed as strings; the repository returns the moved file, reported
                // relative to the root.
                val target = repository.renameFile(project, path, arguments.optString("new_path"))
                CodexHostToolResult("已移动到 ${target.relativeTo(project.root).invariantSeparatorsPath}")
            }
            "delete_file" -> {
                // optBoolean returns false when "confirm" is missing, so an unconfirmed delete
                // fails before the project is even looked up.
                require(arguments.optBoolean("confirm")) { "删除文件需要 confirm=true" }
                val project = toolProject(arguments)
                val deleted = repository.deleteFile(project, path)
                CodexHostToolResult(if (deleted) "已删除 $path" else "未删除 $path", success = deleted)
            }
            "set_file_permissions" -> {
                val project = toolProject(arguments)
                val file = repository.resolveProjectFile(project, path)
                ApplyFilePermissionsCall(arguments.optString("mode"), file, arguments, path)()
                CodexHostToolResult("已设置权限：$path")
            }
            "run_command" -> {
                // Runs in the named or open project's root, otherwise in the projects root, so a
                // command works with no project open.
                val directory = optionalToolProject(arguments)?.root ?: WorkspacePaths.projectsRoot()
                val result = codexToolRunner.runCommand(directory, arguments.optString("command"))
                // Output and exit code are joined and trimmed, e.g. empty output with exit 1 gives
                // "[exit 1]"; only exit code 0 counts as success.
                CodexHostToolResult("${result.output}\n[exit ${result.exitCode}]".trim(), success = result.exitCode == 0)
            }
            "search_project" -> {
                val project = toolProject(arguments)
                val matches = repository.searchProject(project, arguments.optString("query"))
                CodexHostToolResult(
                    matches.joinToString("\n") {
                        "${it.file.relativeTo(project.root).invariantSeparatorsPath}:${it.line}:${it.column}: ${it.preview}"
                    }.ifBlank { "没有找到匹配内容" }
                )
            }
            "delete_project" -> {
                require(arguments.optBoolean("confirm")) { "删除项目需要 confirm=true" }
                val project = toolProject(arguments)
                val deleted = repository.deleteProject(project)
                // The open project is closed only when it is the one deleted and the deletion
                // succeeded.
                if (deleted && activeProject.value?.id == project.id) setActiveProject(null)
                refreshProjects()
                CodexHostToolResult(if (deleted) "已删除项目 ${project.name}" else "项目删除失败", success = deleted)
            }
            "list_extensions" -> CodexHostToolResult(
                extensionRepository.listExtensions().joinToString("\n") { extension ->
                    val state = when {
                        // available is checked before installed, so an extension that is both is
                        // reported as enabled.
                        extension.available -> "已启用"
                        extension.installed -> "已安装"
                        else -> "未安装"
                    }
                    "${extension.id}\t${extension.name}\t${extension.version}\t$state"
                }
            )
            "install_extension" -> {
                val id = arguments.optString("extension_id").trim()
                require(id.isNotBlank()) { "缺少 extension_id" }
                // Only starts the install service; the reply confirms the start, not a finished
                // install.
                ExtensionInstallService.install(getApplication<Application>(), id)
                CodexHostToolResult("已开始安装扩展 $id，可在扩展商店查看进度")
            }
            "run_project" -> {
                val project = toolProject(arguments)
                // Lua Android projects run through LuaRunner from their main file, with any error
                // line appended to the output; other languages run through the terminal runner,
                // where an empty input is passed as null.
                if (project.language == ProjectLanguage.LUA_ANDROID) {
                    val result = runner.run(project.root, project.mainFile)
                    CodexHostToolResult(
                        (result.output + listOfNotNull(result.error)).joinToString("\n").ifBlank { "运行完成" },
                        success = result.success,
                    )
                } else {
                    val result = codexToolRunner.run(project, arguments.optString("input").takeIf { it.isNotEmpty() })
                    CodexHostToolResult(result.output.ifBlank { "运行完成" }, success = result.success)
                }
            }
            "build_project" -> {
                val project = toolProject(arguments)
                val result = codexToolRunner.buildBinary(project)
                // Builds without a progress callback and without touching binaryBuildUiState.
                CodexHostToolResult("构建完成：${result.artifact.absolutePath}")
            }
            "build_apk" -> {
                val project = toolProject(arguments)
                // Uses a new MobileApkBuilder made from the application alone, not the shared
                // apkBuilder, and does not touch apkBuildUiState or the build notification.
                val apk = MobileApkBuilder(getApplication<Application>()).build(project)
                CodexHostToolResult("APK 已生成：${apk.absolutePath}")
            }
            "install_apk" -> {
                val project = toolProject(arguments)
                val apk = FindLatestApkCall(project)()
                // The installer activity is started on the main dispatcher, as openApkInstaller is
                // for the update installer.
                withContext(Dispatchers.Main) { openApkInstaller(apk) }
                CodexHostToolResult("已打开 APK 安装界面：${apk.name}")
            }
            "read_run_log" -> CodexHostToolResult(repository.readRunLog(toolProject(arguments)).ifBlank { "暂无运行日志" })
            else -> CodexHostToolResult("未知工具：$name", success = false)
        }
    }

    // The project named by the "project" argument (id or name), else the open project.
    private fun optionalToolProject(arguments: JSONObject): LuaProject? =
        repository.findProject(arguments.optString("project")) ?: activeProject.value

    private fun toolProject(arguments: JSONObject): LuaProject =
        optionalToolProject(arguments) ?: error("找不到项目：${arguments.optString("project").ifBlank { "未指定且没有打开的项目" }}")

    private suspend fun runCodexTask(conversation: AiConversation): String {
        val config = _aiProviderConfig.value
        // The service prompt comes first, then the installed skill books' prompt; blank parts are
        // dropped and the rest joined with a blank line, so with neither the system prompt is
        // empty.
        val systemPrompt = listOf(
            serverAiPrompt?.prompt.orEmpty(),
            withContext(Dispatchers.IO) { skillBookRepository.installedPrompt() },
        ).filter { it.isNotBlank() }.joinToString("\n\n")
        val onEvent: (CodexRuntimeEvent) -> Unit = ::onCodexEvent
        // The run mode picks the runtime: CHAT_COMPLETIONS sends the whole message history with
        // the tool list in the form openAiTools builds.
        return if (config.runMode == AiRunMode.CHAT_COMPLETIONS) {
            chatCompletionsClient.runTask(
                config,
                conversation.messages,
                systemPrompt,
                ChatCompletionsClient.openAiTools(CodexAppServerClient.dynamicTools()),
                onEvent,
                configuredAiToolRef(),
            )
        } else {
            // The other runtime gets only the latest message, prefixed with the system prompt for
            // the first turn and plain as the continuation prompt.
            val latest = conversation.messages.last().content
            // The conversation's own project, not the open one, decides the workspace; without it
            // the projects root is used.
            val workspace = repository.findProject(conversation.projectId)?.root ?: WorkspacePaths.projectsRoot()
            codexClient.runTask(
                config = config,
                workspaceRoot = workspace,
                prompt = listOf(systemPrompt, latest).filter { it.isNotBlank() }.joinToString("\n\n"),
                continuationPrompt = latest,
                onEvent = onEvent,
                onToolCall = configuredAiToolRef(),
            )
        }
    }

    private fun onCodexEvent(event: CodexRuntimeEvent) {
        _codexUiState.update { state ->
            if (event.kind == "answer") {
                // answer events extend the streaming reply text; if no placeholder exists a new
                // assistant message is started.
                val streaming = state.streamingMessage ?: CodexMessage(System.currentTimeMillis(), "assistant", "")
                state.copy(streamingMessage = streaming.copy(content = streaming.content + event.text))
            } else {
                // Every other event kind goes to the runtime event list through
                // AiRuntimeEventFormatter.appendVisible.
                state.copy(runtimeEvents = AiRuntimeEventFormatter.appendVisible(state.runtimeEvents, event))
            }
        }
    }

    // Puts the conversation first and makes it active, then saves the history.
    private fun storeConversation(conversation: AiConversation) {
        _codexUiState.update { state ->
            state.copy(
                conversations = (listOf(conversation) + state.conversations.filterNot { it.id == conversation.id })
                    .sortedWith(UpdatedAtComparator()),
                activeConversationId = conversation.id,
            )
        }
        saveCodexHistory()
    }

    private fun saveCodexHistory() {
        // Reads the state as it is now and saves it on IO, so each call writes a full snapshot of
        // conversations and active id.
        val state = _codexUiState.value
        val history = AiConversationHistory(state.activeConversationId, state.conversations)
        viewModelScope.launch(Dispatchers.IO) { codexHistoryStore.save(history) }
    }

    internal val _mcpUiState = MutableStateFlow(McpUiState())
    val mcpUiState: StateFlow<McpUiState> = _mcpUiState.asStateFlow()
    internal val mcpServerStore = McpServerStore(application)
    internal val localMcpServerStore = LocalMcpServerStore(application)
    internal val mcpClient = McpClient()
    internal val mcpTunnelManager = McpTunnelManager()
    /**
     * Gets its tool list from CodexAppServerClient.dynamicTools and reports every status change
     * into mcpUiState's localStatus.
     */
    internal val localMcpServer = CalneViaMcpServer(
        tools = { CodexAppServerClient.dynamicTools() },
        toolExecutor = secondaryConfiguredAiToolRef(),
        onStatusChanged = { status -> _mcpUiState.update { it.copy(localStatus = status) } },
    )

    // Saved remote servers and the local server config.
    private fun loadMcpWork() {
        viewModelScope.launch {
            // Both stores are read in one IO block; the saved port is copied into localStatus so
            // the screen shows it before the server starts.
            val (servers, localConfig) = withContext(Dispatchers.IO) { mcpServerStore.load() to localMcpServerStore.load() }
            _mcpUiState.update {
                it.copy(servers = servers, localConfig = localConfig, localStatus = it.localStatus.copy(port = localConfig.port))
            }
        }
    }

    /** Stops the MCP server, tunnel, MCP sessions and AI runtime; for onCleared. */
    internal fun closeServiceWork() {
        // The tunnel is stopped before the local server.
        mcpTunnelManager.stop()
        localMcpServer.close()
        mcpClient.close()
        codexClient.close()
    }

    fun saveMcpServer(config: McpServerConfig) {
        // Normalized once, so the saved config and the status line use the same id.
        val normalized = config.normalized()
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { saveMcpServerConfig(normalized) } }
                .onSuccess { servers ->
                    _mcpUiState.update { it.copy(servers = servers, statusServerId = normalized.id, statusMessage = "已保存") }
                }
                .onFailure { error -> mcpStatus(normalized.id, error.message ?: "保存失败") }
        }
    }

    fun deleteMcpServer(serverId: String) {
        // The server is removed from the shown list before the write; a failed write only posts a
        // status message.
        val servers = _mcpUiState.value.servers.filterNot { it.id == serverId }
        _mcpUiState.update { it.copy(servers = servers) }
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { persistMcpServers(servers, serverId) } }
                .onFailure { error -> mcpStatus(null, error.message ?: "删除失败") }
        }
    }

    fun testMcpServer(config: McpServerConfig) {
        // Marks the server as testing and clears its old status message before the connection
        // attempt.
        _mcpUiState.update { it.copy(testingServerId = config.id, statusServerId = config.id, statusMessage = null) }
        viewModelScope.launch {
            val result = runCatching { mcpClient.test(config) }
            _mcpUiState.update {
                it.copy(
                    testingServerId = null,
                    statusServerId = config.id,
                    statusMessage = result.fold(
                        onSuccess = { count -> "连接成功，发现 $count 个工具" },
                        onFailure = { error -> "连接失败：${error.message ?: error.javaClass.simpleName}" },
                    ),
                )
            }
        }
    }

    fun listMcpTools(config: McpServerConfig, onResult: (List<McpToolDefinition>) -> Unit) {
        viewModelScope.launch {
            runCatching { mcpClient.listTools(config) }
                .onSuccess(onResult)
                .onFailure { error -> mcpStatus(config.id, error.message ?: "工具列表加载失败") }
        }
    }

    fun startLocalMcpServer() {
        viewModelScope.launch {
            // Starts with the local config as it is in the state at launch time.
            runCatching { withContext(Dispatchers.IO) { startLocalServer(_mcpUiState.value.localConfig) } }
                .onSuccess { status -> _mcpUiState.update { it.copy(localStatus = status) } }
                .onFailure { error -> _mcpUiState.update { it.copy(localStatus = it.localStatus.copy(running = false, error = error.message)) } }
        }
    }

    fun stopLocalMcpServer() {
        viewModelScope.launch(Dispatchers.IO) {
            // The tunnel goes down before the local server it exposes; the tunnel state is then
            // reset to its default.
            mcpTunnelManager.stop()
            localMcpServer.stop()
            _mcpUiState.update { it.copy(tunnelStatus = McpTunnelStatus()) }
        }
    }

    fun saveLocalMcpServerConfig(config: LocalMcpServerConfig) {
        val normalized = config.normalized()
        // The running flags are read before launching, so applyLocalMcpServerConfig gets the state
        // at the time of the save.
        val state = _mcpUiState.value
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    applyLocalMcpServerConfig(state.tunnelStatus.running, state.localStatus.running, normalized)
                }
            }.onSuccess { status ->
                _mcpUiState.update {
                    // The tunnel status is read from the manager after the config has been
                    // applied.
                    it.copy(localConfig = normalized, localStatus = status, tunnelStatus = mcpTunnelManager.status)
                }
            }.onFailure { error -> mcpStatus(null, error.message ?: "本机服务配置保存失败") }
        }
    }

    fun startMcpTunnel() {
        // The starting state is shown at once; a failure replaces it with a status holding only
        // the error.
        _mcpUiState.update { it.copy(tunnelStatus = McpTunnelStatus(starting = true, stage = "正在开启公网访问")) }
        viewModelScope.launch {
            val status = runCatching { withContext(Dispatchers.IO) { startPublicTunnel() } }
                .getOrElse { error -> McpTunnelStatus(error = error.message ?: "公网访问开启失败") }
            _mcpUiState.update { it.copy(tunnelStatus = status) }
        }
    }

    fun stopMcpTunnel() {
        // Runs on the caller's thread and then resets the tunnel state to its default.
        mcpTunnelManager.stop()
        _mcpUiState.update { it.copy(tunnelStatus = McpTunnelStatus()) }
    }

    private fun mcpStatus(serverId: String?, message: String) {
        _mcpUiState.update { it.copy(statusServerId = serverId, statusMessage = message) }
    }

    private val _buildSecurityState = MutableStateFlow(BuildSecurityConfig())
    val buildSecurityState: StateFlow<BuildSecurityConfig> = _buildSecurityState.asStateFlow()

    /** Saves the protection modes and the active signing profile, then posts what changed. */
    fun saveBuildSecurity(config: BuildSecurityConfig) {
        viewModelScope.launch {
            val (previous, current) = withContext(Dispatchers.IO) {
                // previous is read before saving and current is read back from the store, so the
                // message compares what the store actually holds.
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
            _buildSecurityState.value = withContext(Dispatchers.IO) { buildSecurityStore.load() }
        }
    }
    /** Gradle builds read "offline" from calnevia_build_settings (default true, AndroidGradleBridgeV2). */
    fun setOfflineBuild(offline: Boolean) {
        // apply writes the preference in the background; the in-memory value changes at once.
        getApplication<Application>()
            .getSharedPreferences("calnevia_build_settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("offline", offline)
            .apply()
    }

    // Last in the class, so every field above is set before the start work runs.
    init {
        // Runs on the constructing thread before any coroutine is launched, so these flows hold
        // local data before the first collection.
        val startup = buildLocalStartupState()
        _codexUiState.update {
            it.copy(
                conversations = startup.codexHistory.conversations.sortedWith(UpdatedAtComparator()),
                activeConversationId = startup.codexHistory.activeConversationId,
            )
        }
        _extensionUiState.update { it.copy(extensions = startup.installedExtensions) }
        _skillBookUiState.update { it.copy(books = startup.skillBooks) }
        _buildSecurityState.value = startup.buildSecurityConfig
        // The only place that seeds the starter project.
        loadProjects(seedStarter = true)
        startExtensionWork()
        startServiceWork()
    }

    override fun onCleared() {
        // MCP work and the AI client close first, then the terminal, before the base class
        // finishes clearing.
        closeServiceWork()
        closeTerminal()
        super.onCleared()
    }
}
