package com.pelvavo.mobile

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelvavo.mobile.DeviceState.waitLooping
import com.pelvavo.mobile.data.WorkspacePaths
import com.pelvavo.mobile.model.ProjectDraft
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.runtime.DebianRuntime
import com.pelvavo.mobile.runtime.TerminalInitialization
import com.pelvavo.stubs.StubServers
import com.termux.view.TerminalView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The terminal set-up gate from a fresh device. */
@RunWith(RobolectricTestRunner::class)
class TerminalSetUpTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = DeviceState.around(compose, setUp = false)

    @Test
    fun setUpStopsAtTheMissingDeviceBinariesAndOffersARetry() {
        StubServers.start()
        StubServers.reset()
        compose.onNodeWithText("开始初始化").performScrollTo().performClick()
        try {
            compose.waitUntil(30_000) { compose.onAllNodesWithText("重新初始化").fetchSemanticsNodes().isNotEmpty() }
        } catch (error: androidx.compose.ui.test.ComposeTimeoutException) {
            throw AssertionError(compose.onRoot().printToString(maxDepth = 40), error)
        }
        // The arm64 binaries (assets linux-runtime/arm64/*.so) are not here: the host runtime and the rootfs stay missing.
        val report = "Debian rootfs 未安装完成：distro=debian-12 hostRuntime=false rootfs=false env=false bash=false"
        assertEquals(2, compose.onAllNodesWithText(report).fetchSemanticsNodes().size) // detail line and error line
        compose.onNodeWithText("初始化详情").performScrollTo().performClick()
        compose.onNodeWithText("初始化失败: $report").assertExists()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertFalse(DebianRuntime.binDirectory(context).resolve("bash").exists())
        assertTrue(File(context.noBackupFilesDir, "terminal-runtime/home/.profile").isFile)
        assertFalse(TerminalInitialization.isInitialized(context))
    }
}

/** The full terminal screen, opened where the settings centre puts it: Me → 设置中心 → 终端与 Git. */
@RunWith(RobolectricTestRunner::class)
class TerminalScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = DeviceState.around(compose)

    private val prompt get() = "${WorkspacePaths.appRoot().name} $ "

    private fun openTerminal() {
        compose.onNodeWithText("我的").performClick()
        compose.open("设置中心")
        compose.open("终端与 Git")
        compose.waitForIdle()
    }

    private fun terminalView(): TerminalView {
        fun find(view: View): TerminalView? = view as? TerminalView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(compose.activity.window.decorView)!!
    }

    private fun transcript(): String = terminalView().contentDescription?.toString().orEmpty()

    /** Types text on the soft keyboard into the terminal view. */
    private fun type(text: String) {
        compose.runOnUiThread { terminalView().onCreateInputConnection(EditorInfo()).commitText(text, 1) }
    }

    @Test
    fun typedCommandShowsItsOutputThenClearAndBack() {
        openTerminal()
        compose.onNodeWithText("运行中").assertExists()
        type("echo hi")
        compose.onNodeWithText("ENTER").performScrollTo().performClick()
        compose.waitUntil(15_000) { transcript().lines().contains("hi") }
        assertTrue(transcript(), transcript().startsWith(prompt + "echo hi\n"))
        // Clearing after the command has ended leaves the prompt.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("CalneVia 终端").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("清屏").performClick()
        assertEquals(prompt, transcript())
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("诊断、权限与开发环境").assertExists()
    }

    @Test
    fun ctrlCStopsARunningCommandAndRestartStartsAfresh() {
        openTerminal()
        type("echo started; sleep 20")
        compose.onNodeWithText("ENTER").performScrollTo().performClick()
        // The shell starts with the first line; CTRL-C waits until it has answered.
        compose.waitLooping { transcript().lines().contains("started") }
        compose.onNodeWithText("CTRL-C").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("CalneVia 终端").fetchSemanticsNodes().isNotEmpty() }
        // Between the two, this machine's dash says it has no tty.
        assertTrue(transcript(), transcript().startsWith(prompt + "echo started; sleep 20\n") && transcript().contains("^C\n"))
        type("half a line")
        compose.onNodeWithContentDescription("重启").performClick()
        assertEquals(prompt, transcript())
        compose.onNodeWithText("运行中").assertExists()
    }

    @Test
    fun gitPageInitialisesTheSelectedProject() {
        val viewModel = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        compose.waitLooping { !viewModel.uiState.value.isLoading }
        val name = "Git${System.nanoTime()}"
        compose.runOnUiThread { viewModel.createProject(ProjectDraft(name, "com.example.git", ProjectLanguage.PYTHON_SCRIPT)) {} }
        compose.waitLooping { viewModel.uiState.value.projects.any { it.name == name } }
        // The new project comes first; the one after it is chosen.
        val chosen = viewModel.uiState.value.projects[1]
        openTerminal()
        compose.onNodeWithText("Git").performClick()
        compose.onNode(hasText(chosen.name) and hasClickAction()).performClick()
        compose.onNodeWithText("初始化 Git").performScrollTo().performClick()
        // The Git folder's name is hidden, so the report names the project folder itself.
        compose.waitLooping { compose.onAllNodesWithText("Git 仓库：${chosen.root.canonicalPath}").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(chosen.name) and hasClickAction()).assertIsSelected()
        // The page shows the repository's own check: init wrote nothing there, so it is still uninitialised.
        assertFalse(viewModel.repository.isGitProject(chosen))
        compose.onNodeWithText("尚未初始化仓库").assertExists()
        // A project whose folder the check finds a repository in shows as one.
        val other = viewModel.uiState.value.projects[0]
        File(other.root, "HEAD").writeText("ref: refs/heads/main\n")
        assertTrue(viewModel.repository.isGitProject(other))
        compose.onNode(hasText(other.name) and hasClickAction()).performClick()
        compose.onNodeWithText("本地仓库 · main").assertExists()
    }
}
