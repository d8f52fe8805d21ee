package com.pelvavo.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvavo.mobile.AppViewModel
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.model.StudioExtension
import com.pelvavo.mobile.runtime.TerminalInitialization
import com.pelvavo.mobile.ui.screens.CodexScreen
import com.pelvavo.mobile.ui.screens.ExtensionStoreScreen
import com.pelvavo.mobile.ui.screens.NewProjectScreen
import com.pelvavo.mobile.ui.screens.ProfileScreen
import com.pelvavo.mobile.ui.screens.ProjectScreen
import com.pelvavo.mobile.ui.screens.TerminalInitializationScreen
import com.pelvavo.mobile.ui.screens.WorkbenchScreen
import com.pelvavo.mobile.ui.theme.studioAccent
import com.pelvavo.mobile.ui.theme.studioBackground
import com.pelvavo.mobile.ui.theme.studioMuted
import com.pelvavo.mobile.ui.theme.studioSurface

/**
 * Root composable that picks one of three mutually exclusive screens: the terminal setup gate, the
 * workbench for an open project, or the new-project form; otherwise it shows the tabbed scaffold.
 * The AI task window, update dialog and AndLua prompt are drawn after that choice, so they can
 * layer over it. Most state comes from the view model's flows, while navigation flags are held
 * locally.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CalneViaApp(viewModel: AppViewModel) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val activeProject by viewModel.activeProject.collectAsStateWithLifecycle()
    val appUpdateUiState by viewModel.appUpdateUiState.collectAsStateWithLifecycle()
    val codexUiState by viewModel.codexUiState.collectAsStateWithLifecycle()
    val extensionUiState by viewModel.extensionUiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Uses remember rather than rememberSaveable, so the flag is read again from
    // TerminalInitialization when the composition is recreated, not restored from saved state.
    var terminalReady by remember { mutableStateOf(TerminalInitialization.isInitialized(context)) }
    var aiTaskWindowEnabled by remember { mutableStateOf(AiTaskWindowSettings.isEnabled(context)) }
    // Tab choice and the two overlay flags use rememberSaveable, so they survive configuration
    // changes; the icon target below does not.
    var selectedTab by rememberSaveable { mutableStateOf(RootTab.Projects) }
    var showNewProject by rememberSaveable { mutableStateOf(false) }
    var showProfileQuestionnaire by rememberSaveable { mutableStateOf(false) }
    // Holds the project whose icon is being changed while the image picker is open. Because it is
    // a plain remember, it resets to null if the activity is recreated, and the picker result is
    // then ignored.
    var iconTarget by remember { mutableStateOf<LuaProject?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val imeVisible = WindowInsets.isImeVisible
    // While the keyboard is up, only the status bar inset is reserved. The bottom navigation inset
    // is dropped along with the bottom bar.
    val scaffoldInsets = if (imeVisible) WindowInsets.statusBars else WindowInsets.systemBars

    // Refreshes the account on each ON_RESUME, including returns from the file pickers. Keying on
    // the lifecycle owner re-registers the observer if the owner changes, and onDispose removes it
    // so no observer is leaked.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshAccount()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The chosen archive is imported and then opened straight away. A cancelled picker yields a
    // null uri and does nothing.
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        uri?.let { viewModel.importProject(it) { project -> viewModel.setActiveProject(project) } }
    }

    val iconLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri ->
        val project = iconTarget
        iconTarget = null
        if (uri != null && project != null) viewModel.setProjectIcon(project, uri)
    }

    // Keyed on the message. showSnackbar suspends until the snackbar goes away, and clearMessage
    // then sets the key back to null, which restarts the effect with nothing to show. If a new
    // message arrives mid-display, the old run is cancelled before it clears anything.
    LaunchedEffect(uiState.message) {
        uiState.message?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearMessage()
        }
    }

    // The early return means nothing below is composed until initialization reports done,
    // including the floating window and both dialogs.
    if (!terminalReady) {
        TerminalInitializationScreen {
            terminalReady = true
        }
        return
    }

    // activeProject is a delegated state property, so it cannot be smart-cast; hence the !! on the
    // next call. Back and the explicit back action both close the project by setting it to null.
    if (activeProject != null) {
        BackHandler { viewModel.setActiveProject(null) }
        WorkbenchScreen(project = activeProject!!, model = viewModel, onBackToProjects = { viewModel.setActiveProject(null) })
    } else if (showNewProject) {
        // Next free number for the default MyApplicationN name.
        val nextAppNumber = uiState.projects
            .mapNotNull { project ->
                Regex("^MyApplication(\\d+)$").matchEntire(project.name)
                    ?.groupValues
                    ?.get(1)
                    ?.toIntOrNull()
            }
            .maxOrNull()
            ?.plus(1)
            ?: 1
        // For example, projects named MyApplication3, MyApplication10 and Demo give max 10, so the
        // suggestion is MyApplication11 with package com.example.myapplication11. Names like
        // MyApplicationX do not match, and with no match the number is 1.
        val defaultAppName = "MyApplication$nextAppNumber"
        NewProjectScreen(
            availableLanguages = availableProjectLanguages(extensionUiState.extensions),
            suggestedAppName = defaultAppName,
            suggestedPackageName = "com.example.${defaultAppName.lowercase()}",
            onDismiss = { showNewProject = false },
            onCreate = { draft ->
                viewModel.createProject(draft) { project ->
                    showNewProject = false
                    // The form is hidden before the new project is activated, so closing the
                    // workbench later returns to the tabs, not the form.
                    viewModel.setActiveProject(project)
                }
            },
        )
    } else {
        // The bottom bar is hidden while the keyboard is visible, and also while the profile
        // questionnaire is open on the Profile tab.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                if (!imeVisible && (selectedTab != RootTab.Profile || !showProfileQuestionnaire)) {
                    RootBottomBar(selectedTab) {
                        // Any tab change closes the questionnaire, so the bar shows again on a
                        // later return to Profile.
                        showProfileQuestionnaire = false
                        selectedTab = it
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = studioBackground,
            contentWindowInsets = scaffoldInsets,
        ) { innerPadding ->
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                when (selectedTab) {
                    // Opening the new-project form first refreshes extensions, because the
                    // language list offered there is built from extensionUiState.
                    RootTab.Projects -> ProjectScreen(
                        projects = uiState.projects,
                        isLoading = uiState.isLoading,
                        onNewProject = { viewModel.refreshExtensions(true); showNewProject = true },
                        onImportProject = { importLauncher.launch(arrayOf("application/zip", "application/octet-stream", "application/x-zip-compressed")) },
                        onOpenProject = { viewModel.setActiveProject(it) },
                        onDeleteProject = viewModel::deleteProject,
                        onChangeProjectIcon = { project ->
                            iconTarget = project
                            iconLauncher.launch("image/*")
                        },
                        onRefresh = viewModel::refreshProjects,
                    )
                    RootTab.Codex -> CodexScreen(model = viewModel)
                    RootTab.Extensions -> ExtensionStoreScreen(viewModel = viewModel)
                    // The AI task window toggle updates the local flag for this composition and
                    // persists it through AiTaskWindowSettings for later launches.
                    RootTab.Profile -> ProfileScreen(
                        model = viewModel,
                        onAiTaskWindowEnabledChange = {
                            aiTaskWindowEnabled = it
                            AiTaskWindowSettings.setEnabled(context, it)
                        },
                        onLoginClick = {},
                        onQuestionnaireVisibleChange = { showProfileQuestionnaire = it },
                    )
                }
            }
        }
    }

    // Shown only while a Codex request is sending, the setting is on, and the Codex tab is not
    // selected. It may overlay the workbench or the new-project form. Opening details clears both,
    // plus the questionnaire, so the Codex tab becomes visible.
    if (codexUiState.isSending && aiTaskWindowEnabled && selectedTab != RootTab.Codex) {
        AiTaskFloatingWindow(
            runtimeEvents = codexUiState.runtimeEvents,
            onOpenDetails = {
                viewModel.setActiveProject(null)
                showProfileQuestionnaire = false
                showNewProject = false
                selectedTab = RootTab.Codex
            },
            onCancel = viewModel::cancelCodexTask,
        )
    }

    val updateState = appUpdateUiState
    if (updateState.visible) {
        // In a forced update, outside taps do nothing and there is no dismiss button, so install
        // is the only action. Install stays disabled while downloadUrl is blank.
        AlertDialog(
            onDismissRequest = { if (!updateState.forceUpdate) viewModel.dismissUpdate() },
            title = { Text(if (updateState.forceUpdate) "需要更新应用" else "发现新版本") },
            text = {
                Column {
                    Text("CalneVia Studio ${updateState.versionName}（${updateState.versionCode}）")
                    // The minimum version line is shown only when minimumVersionCode is above 1.
                    if (updateState.minimumVersionCode > 1) {
                        Text("此版本最低支持 versionCode ${updateState.minimumVersionCode}")
                    }
                    if (updateState.releaseNotes.isNotBlank()) {
                        Text(updateState.releaseNotes)
                    }
                    updateState.error?.let { Text("更新提示：$it") }
                }
            },
            confirmButton = {
                Button(
                    enabled = updateState.downloadUrl.isNotBlank(),
                    onClick = { viewModel.installUpdate() },
                ) { Text("下载并安装") }
            },
            dismissButton = if (!updateState.forceUpdate) {
                { TextButton(onClick = { viewModel.dismissUpdate() }) { Text("稍后") } }
            } else {
                null
            },
        )
    }

    // The takeover prompt appears only on the tabbed screen, never over an open project or the
    // new-project form. It reappears until the list is emptied by taking over or dismissing.
    if (uiState.legacyAndLuaProjects.isNotEmpty() && activeProject == null && !showNewProject) {
        AlertDialog(
            onDismissRequest = viewModel::dismissLegacyAndLuaPrompt,
            title = { Text("发现 AndLua 项目") },
            text = { Text("检测到 ${uiState.legacyAndLuaProjects.size} 个项目位于 /storage/emulated/0/AndLua/project/。是否接管到 CalneVia Studio？原目录会保留。") },
            confirmButton = { Button(onClick = viewModel::takeOverLegacyAndLuaProjects) { Text("接管") } },
            dismissButton = { TextButton(onClick = viewModel::dismissLegacyAndLuaPrompt) { Text("暂不") } },
        )
    }
}

/**
 * A stateless bar that only reports the tapped tab. The caller owns the selection, and its side
 * effect of closing the questionnaire.
 */
@Composable
private fun RootBottomBar(selectedTab: RootTab, onSelected: (RootTab) -> Unit) {
    NavigationBar(containerColor = studioSurface) {
        // One item per RootTab entry, in declaration order.
        RootTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = selectedTab == tab,
                onClick = { onSelected(tab) },
                icon = { Icon(tab.icon, contentDescription = tab.label) },
                label = { Text(tab.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = studioAccent,
                    selectedTextColor = studioAccent,
                    indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                    unselectedIconColor = studioMuted,
                    unselectedTextColor = studioMuted,
                ),
            )
        }
    }
}

/**
 * Keeps the extensions that pass AvailableProjectLanguagesSelector, flattens their languages, and
 * keeps those in ProjectLanguage.supported. It then removes duplicates and sorts by enum ordinal.
 * For example, two extensions that both declare the same language yield it once, and the result
 * order does not depend on extension order. An empty extension list gives an empty list.
 */
fun availableProjectLanguages(extensions: List<StudioExtension>): List<ProjectLanguage> =
    extensions
        .asSequence()
        .filter(AvailableProjectLanguagesSelector)
        .flatMap { extension -> extension.languages.asSequence() }
        .filter { language -> language in ProjectLanguage.supported }
        .distinct()
        .sortedBy { language -> language.ordinal }
        .toList()
