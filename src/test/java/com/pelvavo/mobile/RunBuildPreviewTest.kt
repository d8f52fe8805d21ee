package com.pelvavo.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import com.pelvavo.mobile.data.WorkspacePaths
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.ProjectLanguage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Workbench's run, preview, build and Git actions. */
@RunWith(RobolectricTestRunner::class)
class RunBuildPreviewTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = DeviceState.around(compose)

    private val viewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    private fun waitForText(text: String, timeout: Long = 20_000) = try {
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (error: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("no \"$text\" in\n" + compose.onRoot().printToString(maxDepth = 40), error)
    }

    /**
     * A Lua project opened in the Workbench. The project list cannot show one: the file that marks a Lua project
     * is a hidden name in ProjectRepository.analyzeProjectRoot, so the project is handed to the view model.
     */
    private fun openLuaProject(main: String): LuaProject {
        val root = File(WorkspacePaths.projectsRoot(), "LuaDemo").apply { mkdirs() }
        root.resolve("main.lua").writeText(main)
        val project = LuaProject("LuaDemo", "LuaDemo", "com.example.luademo", root, root.lastModified(), ProjectLanguage.LUA_ANDROID)
        compose.runOnUiThread { viewModel.setActiveProject(project) }
        waitForText("Lua Android")
        return project
    }

    /** A Python project (main.py) written into the workspace and opened from the project list. */
    private fun openPythonProject(): File {
        val root = File(WorkspacePaths.projectsRoot(), "PyDemo").apply { mkdirs() }
        root.resolve("main.py").writeText("import sys\nprint(sys.version)\n")
        compose.onNodeWithContentDescription("刷新项目").performClick()
        waitForText("PyDemo")
        compose.onNodeWithText("PyDemo").performClick()
        compose.onNodeWithContentDescription("运行").assertExists()
        return root
    }

    @Test
    fun luaRunShowsPrintedLinesAndTheRuntimeError() {
        openLuaProject("print(\"hello\", 42, nil)\nerror(\"boom\")\n")
        compose.onNodeWithContentDescription("运行").performClick()
        waitForText("运行失败")
        waitForText("\$ main.lua\nhello\t42\tnil\n")
        waitForText("main.lua:2: boom")
    }

    /** The run action hands every project to LuaRunner: a Python project's main.py fails as Lua. */
    @Test
    fun pythonRunEndsInTheRunPanelsFailureReport() {
        openPythonProject()
        compose.onNodeWithContentDescription("运行").performClick()
        waitForText("运行失败")
        compose.onNodeWithText("\$ main.py", substring = true).assertExists()
    }

    /** The Git folder's name is hidden (ProjectRepository.initializeGit), so no .git appears. */
    @Test
    fun initializeGitReportsTheProjectFolderButWritesNoGitDirectory() {
        val root = openPythonProject()
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("初始化 Git").performClick()
        compose.waitUntil(10_000) { viewModel.uiState.value.message.orEmpty().contains("Git") }
        assertEquals("Git 仓库：${root.canonicalPath}", viewModel.uiState.value.message)
        assertFalse(File(root, ".git").exists())
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("项目属性").performClick()
        compose.onNodeWithText("未初始化", substring = true).assertExists()
    }
}
