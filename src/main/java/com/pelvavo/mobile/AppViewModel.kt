package com.pelvavo.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelvavo.mobile.data.AiConversationHistory // np-codex: provisional
import com.pelvavo.mobile.data.AiProviderConfig // np-codex: provisional
import com.pelvavo.mobile.data.AiRuntimeEventFormatter // np-codex: provisional
import com.pelvavo.mobile.data.AiSkillBookRepository
import com.pelvavo.mobile.data.BuildSecurityStore
import com.pelvavo.mobile.data.CalneViaServiceClient
import com.pelvavo.mobile.data.ChatCompletionsClient // np-codex: provisional
import com.pelvavo.mobile.data.CodexHistoryStore
import com.pelvavo.mobile.data.CodexHostToolResult // np-codex: provisional
import com.pelvavo.mobile.data.CodexMessage // np-codex: provisional
import com.pelvavo.mobile.data.CodexModelClient // np-codex: provisional
import com.pelvavo.mobile.data.ExtensionRepository
import com.pelvavo.mobile.data.ProjectRepository
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.runtime.LuaRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job // np-codex: provisional
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet // np-codex: provisional
import kotlinx.coroutines.launch
import org.json.JSONArray // np-codex: provisional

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
    // endregion run and build

    // region extensions
    // endregion extensions

    // region AI (Codex, skill books)
    private val _codexUiState = MutableStateFlow(codexHistoryStore.load().let { history -> CodexUiState(conversations = history.conversations, activeConversationId = history.activeConversationId) }) // np-codex: provisional
    val codexUiState: StateFlow<CodexUiState> = _codexUiState.asStateFlow() // np-codex: provisional
    private val _aiProviderConfig = MutableStateFlow(AiProviderConfig()) // np-codex: provisional
    val aiProviderConfig: StateFlow<AiProviderConfig> = _aiProviderConfig.asStateFlow() // np-codex: provisional
    private val chatCompletionsClient = ChatCompletionsClient() // np-codex: provisional
    private val codexModelClient = CodexModelClient() // np-codex: provisional
    private var codexJob: Job? = null // np-codex: provisional

    // np-codex: provisional
    private fun saveCodexHistory(state: CodexUiState) {
        codexHistoryStore.save(AiConversationHistory(state.activeConversationId, state.conversations))
    }

    // np-codex: provisional
    fun newCodexConversation() {
        if (_codexUiState.value.isSending) return
        val conversation = codexHistoryStore.newConversation()
        val state = _codexUiState.updateAndGet { it.copy(conversations = listOf(conversation) + it.conversations, activeConversationId = conversation.id, runtimeEvents = emptyList()) }
        saveCodexHistory(state)
    }

    // np-codex: provisional
    fun selectCodexConversation(id: String) {
        if (_codexUiState.value.isSending) return
        saveCodexHistory(_codexUiState.updateAndGet { it.copy(activeConversationId = id, runtimeEvents = emptyList()) })
    }

    // np-codex: provisional
    fun renameCodexConversation(id: String, title: String) {
        val newTitle = title.trim().ifBlank { return }
        saveCodexHistory(_codexUiState.updateAndGet { state -> state.copy(conversations = state.conversations.map { if (it.id == id) it.copy(title = newTitle) else it }) })
    }

    // np-codex: provisional
    fun deleteCodexConversation(id: String) {
        if (_codexUiState.value.isSending) return
        saveCodexHistory(_codexUiState.updateAndGet { state ->
            val remaining = state.conversations.filterNot { it.id == id }
            state.copy(conversations = remaining, activeConversationId = state.activeConversationId.takeIf { it != id } ?: remaining.firstOrNull()?.id)
        })
    }

    // np-codex: provisional
    fun sendCodexMessage(text: String) {
        val prompt = text.trim()
        val current = _codexUiState.value
        if (prompt.isBlank() || current.isSending) return
        val base = current.activeConversation ?: codexHistoryStore.newConversation()
        val userMessage = CodexMessage(id = (base.messages.maxOfOrNull { it.id } ?: 0L) + 1, role = "user", content = prompt)
        val conversation = base.copy(
            title = if (base.messages.isEmpty()) CodexHistoryStore.titleFrom(prompt) else base.title,
            updatedAt = System.currentTimeMillis(),
            messages = base.messages + userMessage,
        )
        saveCodexHistory(_codexUiState.updateAndGet { state ->
            state.copy(
                conversations = listOf(conversation) + state.conversations.filterNot { it.id == conversation.id },
                activeConversationId = conversation.id,
                isSending = true,
                runtimeEvents = emptyList(),
                streamingMessage = null,
            )
        })
        codexJob = viewModelScope.launch {
            val result = runCatching {
                chatCompletionsClient.runTask(
                    config = _aiProviderConfig.value,
                    conversation = conversation.messages,
                    systemPrompt = "",
                    tools = JSONArray(),
                    onEvent = { event ->
                        _codexUiState.update { state ->
                            if (event.kind == "answer") {
                                state.copy(streamingMessage = CodexMessage(userMessage.id + 1, "assistant", state.streamingMessage?.content.orEmpty() + event.text))
                            } else {
                                state.copy(runtimeEvents = AiRuntimeEventFormatter.appendVisible(state.runtimeEvents, event))
                            }
                        }
                    },
                    onToolCall = { _, _ -> CodexHostToolResult("", false) },
                )
            }
            result.exceptionOrNull()?.let { error ->
                if (error is kotlinx.coroutines.CancellationException) throw error
                postMessage(error.message.orEmpty())
            }
            saveCodexHistory(_codexUiState.updateAndGet { state ->
                val answer = result.getOrNull()?.takeIf { it.isNotBlank() }
                state.copy(
                    conversations = state.conversations.map { item ->
                        if (item.id == conversation.id && answer != null) {
                            item.copy(updatedAt = System.currentTimeMillis(), messages = item.messages + CodexMessage(userMessage.id + 1, "assistant", answer))
                        } else {
                            item
                        }
                    },
                    isSending = false,
                    streamingMessage = null,
                )
            })
        }
    }

    // np-codex: provisional
    fun cancelCodexTask() {
        chatCompletionsClient.cancelActiveRequest()
        codexJob?.cancel()
        codexJob = null
        _codexUiState.update { it.copy(isSending = false, streamingMessage = null) }
    }

    // np-codex: provisional
    fun loadModels(config: AiProviderConfig = _aiProviderConfig.value) {
        _codexUiState.update { it.copy(isLoadingModels = true) }
        viewModelScope.launch {
            val models = runCatching { codexModelClient.listModels(config) }
                .onFailure { postMessage(it.message.orEmpty()) }
                .getOrNull()
            _codexUiState.update { it.copy(models = models ?: it.models, isLoadingModels = false) }
        }
    }

    // np-codex: provisional
    fun saveAiProviderConfig(config: AiProviderConfig) {
        _aiProviderConfig.value = config
    }
    // endregion AI

    // region MCP
    // endregion MCP

    // region build settings
    // endregion build settings
}
