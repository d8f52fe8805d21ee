/*
 * Drives MainActivity's project editor under Robolectric on a large screen: each test creates a
 * fresh project through AppViewModel, writes docs/notes and x.cc into its folder, opens it from
 * the project list and waits for the sora CodeEditor to show the notes text. Actions go through
 * Compose semantics (content descriptions, dialog and popup ancestors). Results are read from
 * disk, from the CodeEditor found by walking the window's view tree, from the clipboard, from
 * StudioLog or from the view model's uiState. Asynchronous outcomes are polled with waitLooping
 * instead of being asserted right after a click. The AI test also points the provider config at
 * local stub servers.
 */
package com.pelvavo.mobile

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.pelvavo.mobile.DeviceState.waitLooping
import com.pelvavo.mobile.data.AiProviderConfig
import com.pelvavo.mobile.data.AiRunMode
import com.pelvavo.mobile.data.StudioLog
import com.pelvavo.mobile.data.WorkspacePaths
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.ProjectDraft
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.ui.AiPanelLayout
import com.pelvavo.mobile.ui.AiPanelLayoutSettings
import com.pelvavo.stubs.StubServers
import io.github.rosemoe.sora.widget.CodeEditor
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The project's editor screen. Every test creates a Python project through the view model, puts
 * its fixture files in the project folder and opens it from the Projects tab. The project's
 * editable-extension list is mostly hidden (empty strings), so only files without an extension and
 * .cc/.hh files show in the tree; the fixtures use those. A root file without an extension would
 * turn the project into a Rust one (the language detection's hidden extension), so the plain
 * text file sits in a folder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h1400dp")
class WorkbenchTest {
    /**
     * Not annotated as a rule itself: DeviceState.around wraps it into the single rule chain
     * below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The one rule JUnit sees; it includes the compose rule, so the activity is launched inside
     * whatever DeviceState sets up.
     */
    @get:Rule
    val rules: TestRule = DeviceState.around(compose)

    /**
     * Looked up again on each access from the activity the rule launched, so it always targets
     * that activity's AppViewModel.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]
    /**
     * Set only by openProject; any test reading it before that call throws.
     */
    private lateinit var project: LuaProject

    /**
     * "beta" appears twice for the replace test's two matches, and the four lines plus the
     * trailing newline give the editor five lines.
     */
    private val notes = "alpha\nbeta\ngamma\nbeta\n"
    private val source = "int main() {\n  return 0;\n}\n"

    private fun openProject() {
        // The shared storage outlives a test, so every test names its own project.
        val name = "Wb${System.nanoTime()}"
        // Written by the create callback on the UI thread and polled below until it is set.
        var created: LuaProject? = null
        // The start's own listing must not land after the one that follows the creation.
        compose.waitLooping { !viewModel.uiState.value.isLoading }
        compose.runOnUiThread {
            // The package is derived from the name, e.g. "Wb123" gives "com.example.wb123".
            viewModel.createProject(ProjectDraft(name, "com.example.${name.lowercase()}", ProjectLanguage.PYTHON_SCRIPT)) { created = it }
        }
        compose.waitLooping { created != null }
        project = created!!
        // The fixtures are written after creation but before the project is opened, so the tree
        // and editor read them on open.
        File(project.root, "docs").mkdirs()
        File(project.root, "docs/notes").writeText(notes)
        File(project.root, "x.cc").writeText(source)
        // Earlier tests' projects stay in the list: scroll to this one.
        compose.waitLooping { viewModel.uiState.value.projects.any { it.id == project.id } }
        // Scrolls whichever node can scroll until the new project's row is composed, so the click
        // below can find it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
        compose.onNodeWithText(name).performClick()
        waitForEditor(notes)
    }

    /**
     * Polls until at least one node in the whole tree matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitLooping { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Depth-first search from the decor view; it returns null until the editor view exists, which
     * lets waitForEditor keep polling.
     */
    private fun editor(): CodeEditor? {
        fun find(view: View): CodeEditor? = view as? CodeEditor
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(compose.activity.window.decorView)
    }

    /**
     * Compares the editor's whole text, so a partial load or a stale file does not pass.
     */
    private fun waitForEditor(text: String) = compose.waitLooping { editor()?.text?.toString() == text }

    /**
     * Limits the match to clickable nodes inside a dialog, so a toolbar or popup item with the
     * same label ("保存", "删除", "跳转") is not picked.
     */
    private fun inDialog(text: String): SemanticsNodeInteraction =
        compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    /**
     * Opens the overflow menu, then clicks the item only inside the popup, not a same-named
     * control elsewhere.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNode(hasText(item) and hasAnyAncestor(isPopup())).performClick()
    }

    private fun openDrawer() {
        compose.onNodeWithContentDescription("项目文件").performClick()
        compose.waitForIdle()
    }

    private fun editorType(text: String) = compose.runOnUiThread { editor()!!.text.insert(0, 0, text) }

    // Messages posted while a project is open wait for the projects screen's snackbar host, so
    // they are read from the view model's state.
    private fun waitForMessage(prefix: String) = compose.waitLooping { viewModel.uiState.value.message?.startsWith(prefix) == true }

    @Test
    fun drawerTreeOpensAFile() {
        openProject()
        openDrawer()
        compose.onNodeWithText("x.cc").performClick()
        waitForEditor(source)
    }

    @Test
    fun drawerNewFileDialogCreatesAndOpensTheFile() {
        openProject()
        openDrawer()
        compose.onNodeWithContentDescription("新建文件").performClick()
        compose.onNode(hasSetTextAction() and hasText("docs/untitled.py")).performTextReplacement("src/util.hh")
        inDialog("创建").performClick()
        waitForEditor("")
        assertTrue(File(project.root, "src/util.hh").isFile)
        compose.onNodeWithText("util.hh").assertExists()
    }

    @Test
    fun drawerMenuRenamesAFile() {
        openProject()
        openDrawer()
        // The third "文件操作" button belongs to x.cc in the tree order this test expects; the
        // prefilled "x.cc" field below confirms it.
        compose.onAllNodesWithContentDescription("文件操作")[2].performClick()
        compose.onNode(hasText("重命名") and hasAnyAncestor(isPopup())).performClick()
        compose.onNode(hasSetTextAction() and hasText("x.cc")).performTextReplacement("y.cc")
        inDialog("确定").performClick()
        compose.waitLooping { File(project.root, "y.cc").isFile }
        assertFalse(File(project.root, "x.cc").exists())
        waitFor(hasText("y.cc"))
    }

    @Test
    fun renamingTheOpenFileKeepsItsUnsavedEdits() {
        openProject()
        editorType("zeta\n")
        openDrawer()
        // Picks the operations button whose ancestors include the "notes" row, so the index in the
        // tree does not matter.
        compose.onNode(hasContentDescription("文件操作") and hasAnyAncestor(hasText("notes"))).performClick()
        compose.onNode(hasText("重命名") and hasAnyAncestor(isPopup())).performClick()
        compose.onNode(hasSetTextAction() and hasText("docs/notes")).performTextReplacement("docs/renamed")
        inDialog("确定").performClick()
        compose.waitLooping { File(project.root, "docs/renamed").isFile }
        // The renamed file holds the unsaved "zeta" line, so the edit is written under the new
        // name.
        assertEquals("zeta\n$notes", File(project.root, "docs/renamed").readText())
    }

    @Test
    fun drawerMenuDeletesAFile() {
        openProject()
        openDrawer()
        compose.onAllNodesWithContentDescription("文件操作")[2].performClick()
        compose.onNode(hasText("删除") and hasAnyAncestor(isPopup())).performClick()
        // The first "删除" opened the confirmation; this one, inside the dialog, confirms it.
        inDialog("删除").performClick()
        compose.waitLooping { !File(project.root, "x.cc").exists() }
        compose.waitLooping { compose.onAllNodesWithText("x.cc").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun drawerRefreshReadsFilesAddedOnDisk() {
        openProject()
        // Created after the tree was loaded, so it shows only after the refresh below.
        File(project.root, "later.cc").writeText("// later\n")
        openDrawer()
        compose.onNodeWithContentDescription("刷新项目文件").performClick()
        waitFor(hasText("later.cc"))
    }

    @Test
    fun editUndoAndRedo() {
        openProject()
        editorType("zeta\n")
        waitForEditor("zeta\n$notes")
        compose.onNodeWithContentDescription("撤销").performClick()
        waitForEditor(notes)
        compose.onNodeWithContentDescription("重做").performClick()
        waitForEditor("zeta\n$notes")
    }

    @Test
    fun saveWritesTheFile() {
        openProject()
        editorType("zeta\n")
        // The unsaved marker appears as soon as the buffer changes.
        compose.onNodeWithText("未保存").assertExists()
        compose.onNodeWithContentDescription("保存").performClick()
        compose.waitLooping { File(project.root, "docs/notes").readText() == "zeta\n$notes" }
        waitFor(hasText("已保存"))
    }

    @Test
    fun jumpToLineMovesTheCursor() {
        openProject()
        // After an edit: the jump waits for the editor to show the file's text, which the edit changed.
        editorType("zeta\n")
        // Traced: notes counts as 5 lines (4 plus the empty one after the last newline), and
        // "zeta\n" adds one, giving 6.
        waitFor(hasText("6 行"))
        compose.onNodeWithText("跳转").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("3")
        inDialog("跳转").performClick()
        compose.waitLooping { editor()!!.cursor.leftLine == 2 }
    }

    @Test
    fun searchAndReplaceInTheFile() {
        openProject()
        compose.onNodeWithText("替换").performClick()
        // The upper-case query still finds both "beta" lines, so the search ignores case.
        compose.onNodeWithText("查找内容").performTextInput("BETA")
        compose.onNodeWithText("替换为").performTextInput("delta")
        inDialog("搜索").performClick()
        waitFor(hasText("匹配 2 项"))
        inDialog("全部替换").performClick()
        waitForEditor("alpha\ndelta\ngamma\ndelta\n")
        // A query edited after the last search is the one replaced.
        compose.onNodeWithText("查找内容").performTextReplacement("GAMMA")
        // No new search is run: the edited query "GAMMA" is replaced directly.
        inDialog("全部替换").performClick()
        waitForEditor("alpha\ndelta\ndelta\ndelta\n")
    }

    @Test
    fun globalSearchOpensTheMatch() {
        openProject()
        compose.onNodeWithText("全局搜索").performClick()
        compose.onNodeWithText("搜索内容").performTextInput("return")
        inDialog("搜索").performClick()
        waitFor(hasText("结果 1 项"))
        inDialog("x.cc:2  return 0;").performClick()
        waitForEditor(source)
        compose.waitLooping { editor()!!.cursor.leftLine == 1 }
    }

    @Test
    fun syntaxCheckAfterSaveShowsTheDiagnostic() {
        openProject()
        openDrawer()
        compose.onNodeWithText("x.cc").performClick()
        waitForEditor(source)
        editorType("{\n")
        compose.onNodeWithContentDescription("保存").performClick()
        waitFor(hasText("x.cc:1  括号 { 未关闭"))
        // The file is saved even though the syntax check then fails.
        assertEquals("{\n$source", File(project.root, "x.cc").readText())
    }

    @Test
    fun formatReportsFilesWithoutAFormatter() {
        // Only files without an extension and .cc/.hh are editable (the rest of the list is
        // hidden), and SourceFormatter has no formatter for them: the job ends at its report.
        openProject()
        compose.onNodeWithText("格式化").performClick()
        waitForMessage("当前文件类型暂不支持格式化")
        // The text stays as it was when no formatter applies.
        assertEquals(notes, editor()!!.text.toString())
    }

    @Test
    fun propertiesDialogShowsTheProject() {
        openProject()
        menu("项目属性")
        compose.onNodeWithText("Python 3 项目 属性").assertExists()
        // The two editable files are docs/notes and x.cc.
        compose.onNodeWithText("2 个可编辑文件").assertExists()
        compose.onNodeWithText(project.root.absolutePath).assertExists()
        compose.onNodeWithText("python 入口文件").assertExists()
        inDialog("关闭").performClick()
    }

    @Test
    fun logDialogsCopyAndClear() {
        openProject()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val path = project.root.canonicalPath
        // Each pair is a menu item and the StudioLog source tag whose line it should show.
        listOf("运行日志" to "RUN", "项目日志" to "SYSTEM", "编辑器日志" to "EDITOR").forEach { (item, source) ->
            StudioLog.append(source, "line-$source", path)
            menu(item)
            waitFor(hasText("line-$source", substring = true))
            inDialog("复制日志").performClick()
            assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("line-$source"))
            inDialog("清空").performClick()
            // Clearing empties the stored log, not only the dialog.
            compose.waitLooping { !StudioLog.read(path).contains("line-$source") }
            inDialog("关闭").performClick()
        }
    }

    @Test
    fun projectSettingsAreSavedAndReadBack() {
        openProject()
        menu("项目设置")
        waitFor(hasSetTextAction() and hasText("版本名称"))
        compose.onNode(hasSetTextAction() and hasText("版本名称")).performTextReplacement("2.5")
        compose.onNode(hasSetTextAction() and hasText("版本号")).performTextReplacement("7")
        inDialog("保存").performClick()
        // Waits until no node has a dialog ancestor, i.e. the save closed the dialog.
        compose.waitLooping { compose.onAllNodes(hasAnyAncestor(isDialog())).fetchSemanticsNodes().isEmpty() }
        val metadata = JSONObject(File(project.root, ".calnevia/project.json").readText())
        assertEquals("2.5", metadata.getString("versionName"))
        assertEquals(7, metadata.getInt("versionCode"))
        menu("项目设置")
        // Reopening shows the saved values, so they are read back from storage.
        waitFor(hasSetTextAction() and hasText("2.5"))
        compose.onNode(hasSetTextAction() and hasText("7")).assertExists()
    }

    @Test
    fun gitInitReportsTheRepository() {
        // The Git folder's name is hidden (File(root, "")), so the repository finds the project
        // folder itself "already there": the job ends at its report naming the working tree.
        openProject()
        menu("初始化 Git")
        waitForMessage("Git 仓库：${project.root.canonicalPath}")
    }

    @Test
    fun exportWritesTheSourceArchive() {
        openProject()
        menu("导出源码")
        // Waits for a file named after the project plus "-"; the single .zip among them is then
        // taken.
        compose.waitLooping { WorkspacePaths.exportsRoot().listFiles().orEmpty().any { it.name.startsWith("${project.name}-") } }
        val zip = WorkspacePaths.exportsRoot().listFiles()!!.single { it.name.startsWith("${project.name}-") && it.name.endsWith(".zip") }
        // Opening the zip can throw while it is still being written; runCatching turns that into
        // "not ready yet".
        compose.waitLooping { runCatching { ZipFile(zip).use { it.getEntry("docs/notes") != null } }.getOrDefault(false) }
        waitForMessage("源码已导出：")
    }

    @Test
    fun backSavesAndReturnsToTheProjects() {
        openProject()
        editorType("zeta\n")
        compose.onNodeWithContentDescription("返回项目").performClick()
        // The projects screen's title shows once back has left the editor.
        waitFor(hasText("CalneVia Studio"))
        // Leaving the editor wrote the unsaved edit to disk.
        assertEquals("zeta\n$notes", File(project.root, "docs/notes").readText())
    }

    @Test
    fun aiPanelFollowsTheLayoutSetting() {
        // Set before the project opens, so the editor screen uses the left sidebar at half width.
        AiPanelLayoutSettings.setMode(compose.activity, AiPanelLayout.LEFT_SIDEBAR)
        AiPanelLayoutSettings.setWidthFraction(compose.activity, 0.5f)
        openProject()
        compose.onNodeWithContentDescription("项目 AI").performClick()
        val width = compose.onRoot().fetchSemanticsNode().boundsInRoot.width
        val title = compose.onNodeWithText("项目 AI").fetchSemanticsNode().boundsInRoot
        // With a 1024-unit-wide root, the title must start left of 102.4 and end at 512 or less.
        assertTrue(title.left < width * 0.1f)
        assertTrue(title.right <= width * 0.5f)
    }

    @Test
    fun aFileTheAiWritesShowsAgainInTheEditor() {
        // Starts the stub servers, then resets them so no earlier test's state remains.
        StubServers.start().reset()
        openProject()
        // Points the provider at the stub OpenAI server in chat-completions mode.
        val provider = AiProviderConfig(StubServers.openAi.baseUrl, "sk-stub", "stub-chat", runMode = AiRunMode.CHAT_COMPLETIONS)
        compose.runOnUiThread { viewModel.saveAiProviderConfig(provider) }
        compose.onNodeWithContentDescription("项目 AI").performClick()
        compose.onNodeWithText("输入任务或问题")
            .performTextInput("""tool:write_file {"project":"${project.name}","path":"docs/notes","content":"from ai\n"}""")
        compose.onNodeWithContentDescription("发送").performClick()
        waitForEditor("from ai\n")
    }
}
