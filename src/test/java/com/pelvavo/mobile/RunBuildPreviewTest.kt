package com.pelvavo.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.pelvavo.mobile.DeviceState.waitLooping
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import com.pelvavo.mobile.data.WorkspacePaths
import com.android.apksig.ApkVerifier
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.stubs.LuaFramePayload
import com.pelvavo.mobile.model.ProjectDraft
import com.pelvavo.mobile.ui.screens.webPreviewPort
import com.pelvavo.mobile.model.ProjectLanguage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The Workbench's run, preview, build and Git actions. */
@RunWith(RobolectricTestRunner::class)
class RunBuildPreviewTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = DeviceState.around(compose)

    private val viewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String, timeout: Long = 20_000) = try {
        compose.waitLooping(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (error: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("no \"$text\" in\n" + compose.onRoot().printToString(maxDepth = 40), error)
    }

    /**
     * A Lua project opened in the Workbench. The project list cannot show one: the file that marks a Lua project
     * is a hidden name in ProjectRepository.analyzeProjectRoot, so the project is handed to the view model.
     */
    private fun openLuaProject(main: String): LuaProject {
        // After the start's listing, which would hand back the folder as another language (line 114 of AppViewModel).
        compose.waitLooping { !viewModel.uiState.value.isLoading }
        val name = "LuaDemo${System.nanoTime()}"
        val root = File(WorkspacePaths.projectsRoot(), name).apply { mkdirs() }
        root.resolve("main.lua").writeText(main)
        val project = LuaProject(name, name, "com.example.luademo", root, root.lastModified(), ProjectLanguage.LUA_ANDROID)
        compose.runOnUiThread { viewModel.setActiveProject(project) }
        waitForText("Lua Android")
        return project
    }

    /** A project made through the view model and opened in the Workbench. */
    private fun openNewProject(language: ProjectLanguage): LuaProject {
        compose.waitLooping { !viewModel.uiState.value.isLoading }
        var created: LuaProject? = null
        val name = "Run${System.nanoTime()}"
        compose.runOnUiThread { viewModel.createProject(ProjectDraft(name, "com.example.${name.lowercase()}", language)) { created = it } }
        compose.waitLooping { created != null || viewModel.uiState.value.message != null }
        assertNotNull(viewModel.uiState.value.message, created)
        compose.runOnUiThread { viewModel.setActiveProject(created!!) }
        compose.onNodeWithContentDescription("运行").assertExists()
        return created!!
    }

    @Test
    fun luaRunShowsPrintedLinesAndTheRuntimeError() {
        openLuaProject("print(\"hello\", 42, nil)\nerror(\"boom\")\n")
        compose.onNodeWithContentDescription("运行").performClick()
        waitForText("运行失败")
        waitForText("\$ main.lua\nhello\t42\tnil\n")
        waitForText("main.lua:2: boom")
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("运行日志").performClick()
        waitForText("success=false")
    }

    @Test
    fun aLuaErrorWhoseValueIsATableFailsTheRun() {
        openLuaProject("error({})\n")
        compose.onNodeWithContentDescription("运行").performClick()
        waitForText("运行失败")
    }

    /** Projects that aren't Lua run through TerminalRunner; lines typed in the inline terminal go to the project's shell. */
    @Test
    fun pythonRunsInTheTerminalAndTypedLinesGoToTheProjectShell() {
        val project = openNewProject(ProjectLanguage.PYTHON_SCRIPT)
        project.mainFile.writeText("print(\"py-\" + \"run\")\n")
        compose.onNodeWithContentDescription("运行").performClick()
        compose.waitLooping(20_000) { shows("运行完成") || shows("运行失败") }
        // TerminalRunner asks for `python` first; a machine without it gets the JVM's report instead of the output.
        assertTrue(shows("py-run\n") || shows("Cannot run program \"python\""))
        compose.onNode(hasSetTextAction()).performTextInput("echo hi\n")
        waitForText("echo hi\n")
        waitForText("\$ hi")
        compose.onNode(hasSetTextAction()).performTextInput("sleep 20\n")
        val stop = compose.onNodeWithContentDescription("停止进程")
        compose.waitLooping { SemanticsProperties.Disabled !in stop.fetchSemanticsNode().config }
        stop.performClick()
        compose.waitLooping { SemanticsProperties.Disabled in stop.fetchSemanticsNode().config }
    }

    @Test
    fun previewOpensMobilePreviewActivityWithTheProjectsLayout() {
        val project = openLuaProject("require \"import\"\nactivity.setContentView(loadlayout(\"layout\"))\n")
        File(project.root, "layout.aly").writeText("{ LinearLayout, orientation=\"vertical\", { TextView, text=\"Preview me\" } }\n")
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("预览").performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(MobilePreviewActivity::class.java.name, intent.component?.className)
        assertEquals(File(project.root, "main.lua").absolutePath, intent.data?.path)
        // Not made visible: LuaActivityCompat's status-bar listener brings its view to the front on every pre-draw,
        // which asks for the next frame, and Robolectric draws those frames without end.
        val preview = Robolectric.buildActivity(MobilePreviewActivity::class.java, intent).create().start().resume().get()
        // The runtime install took the APK's lua/ modules; the renderer built the layout's views.
        assertTrue(File(preview.getDir("lua", 0), "loadlayout.lua").isFile)
        val content = preview.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertEquals("Preview me", (content.getChildAt(0) as android.widget.TextView).text.toString())
    }

    @Test
    fun buildApkEndsInTheBuildersReportAboutTheMissingLuaExtension() {
        openLuaProject("print(\"hi\")\n")
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("构建 APK").performClick()
        waitForText("构建失败")
        val state = viewModel.apkBuildUiState.value
        assertEquals(false, state.success)
        compose.onNodeWithText(state.resultMessage!!).assertExists()
        // requirePayload: the Lua extension (calnevia.lua.android) is not installed; its catalog name is the message.
        assertEquals("Lua Android", state.resultMessage)
    }

    /** With the Lua extension's payload (its stand-in) installed, the build signs an APK whose manifest the patcher changed. */
    @Test
    fun luaBuildSignsAnApkWithThePatchedManifest() {
        LuaFramePayload.install(compose.activity)
        val project = openLuaProject("print(\"hi\")\n")
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("构建 APK").performClick()
        compose.waitLooping(60_000) { viewModel.apkBuildUiState.value.completed }
        val state = viewModel.apkBuildUiState.value
        assertEquals(state.resultMessage, true, state.success)
        waitForText("APK 构建完成")
        val apk = File(state.resultMessage!!.lines()[1])
        assertTrue(ApkVerifier.Builder(apk).build().verify().isVerified)
        val aapt = ProcessBuilder("aapt", "dump", "badging", apk.path).redirectErrorStream(true).start()
        val badging = aapt.inputStream.bufferedReader().readText()
        assertTrue(badging, badging.contains("package: name='com.example.luademo'") && badging.contains("application-label:'${project.name}'"))
    }

    /** A web project's run starts its development server in the project's shell and shows the page in the preview. */
    @Test
    fun phpRunOpensTheWebPreviewOnTheServersPort() {
        val project = openNewProject(ProjectLanguage.PHP_WEB)
        compose.onNodeWithContentDescription("运行").performClick()
        val url = "http://127.0.0.1:${webPreviewPort(project)}/"
        waitForText(url)
        waitForText("php -S 0.0.0.0:${webPreviewPort(project)} -t public")
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        assertEquals(url, shadowOf(find(compose.activity.window.decorView)!!).lastLoadedUrl)
        compose.onNodeWithContentDescription("关闭预览").performClick()
        compose.onNodeWithText(url).assertDoesNotExist()
    }

    /**
     * C, C++, Go, Rust and JavaScript projects build a native binary through TerminalRunner, on the progress sheet.
     * The new C project lists as C++ (hidden language marks); the build stops at the static C++ runtime that the
     * device's clang extension would bring.
     */
    @Test
    @Config(qualifiers = "w1024dp-h1400dp") // the whole action strip in view
    fun nativeBuildEndsOnTheProgressSheetAtTheMissingRuntime() {
        val project = openNewProject(ProjectLanguage.C_CONSOLE)
        compose.onNodeWithText("构建").performClick()
        compose.waitLooping(90_000) { viewModel.binaryBuildUiState.value.completed }
        assertEquals(project.id, viewModel.binaryBuildUiState.value.projectId)
        waitForText("构建失败")
        waitForText("[工具链诊断] C++ 静态运行库缺失：libc++_static.a")
    }
}
