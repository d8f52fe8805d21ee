/*
 * Drives the new-project screen of MainActivity under Robolectric through a rule chain wrapped in
 * DeviceState.around. The chain puts pythonExtension outside the compose rule, so for tests whose
 * names start with "create" the extension manifest is written into the app's files directory
 * before the activity launches. The other test runs with no manifest, so the screen finds no
 * usable environment. The create test fills the form, picks the blank template, waits for the
 * workbench, and then reads the active project back from AppViewModel to check its name, package,
 * language and generated main.py.
 */
package com.pelvavo.mobile

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelvavo.mobile.model.ProjectLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The new-project screen: back, the card without a development environment, and a Python project created and opened. */
@RunWith(RobolectricTestRunner::class)
class NewProjectTest {
    /**
     * Not annotated as a rule: it runs only as the inner link of the chain in rules, which is what
     * puts the activity launch after the manifest write.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /** For the create test, an installed Python extension on the device before the app starts. */
    private val pythonExtension = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                // The match is on the method-name prefix. A create test renamed without it would
                // get no manifest, and its wait for the Python card would time out.
                if (description.methodName.startsWith("create")) installPythonExtension()
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: TestRule = DeviceState.around(RuleChain.outerRule(pythonExtension).around(compose))

    /**
     * Resolved again on each read through ViewModelProvider against the current activity, so it
     * yields that activity's scoped instance.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /**
     * Polls the semantics tree for up to 60 seconds; waitUntil throws if no node with exactly this
     * text appears in that time.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** What an installed Python extension leaves on the device: its manifest, no required files. */
    private fun installPythonExtension() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The path nests the extension id and then its version under extensions/; parentFile is
        // never null here because the path has folders.
        File(context.filesDir, "extensions/calnevia.runtime.python/3.14.6/extension.json").apply {
            parentFile!!.mkdirs()
            writeText("""{"id":"calnevia.runtime.python","name":"Python","version":"3.14.6","publisher":"CalneVia","languages":["PYTHON_SCRIPT"]}""")
        }
    }

    @Test
    fun withoutAnEnvironmentTheCardShowsAndCreateIsOffAndBackReturns() {
        compose.onNodeWithContentDescription("新建项目").performClick()
        // No built-in catalog entry counts as available: none is installed, enabled and ready.
        compose.onNodeWithText("尚未安装开发环境").assertExists()
        // The create button exists but must be disabled while no environment is available.
        compose.onNodeWithText("新建").assertIsNotEnabled()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("CalneVia Studio").assertExists()
    }

    @Test
    fun createOpensTheNewProjectInTheWorkbench() {
        compose.onNodeWithContentDescription("新建项目").performClick()
        waitForText("Python 3 项目")
        compose.onNodeWithText("Python 3 项目").performClick()
        compose.onNodeWithText("项目名称").performTextReplacement("PyTool")
        compose.onNodeWithText("项目包名").performTextReplacement("com.demo.pytool")
        // The blank template can sit below the visible area, so the scrollable node is scrolled
        // first; onNode fails if more than one scrollable node matches.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("空白项目"))
        compose.onNodeWithText("空白项目").performClick()
        compose.onNodeWithText("新建").performClick()
        // The workbench is recognised by its back-to-project content description, and waiting for
        // it gives creation time to finish before activeProject is read.
        compose.waitUntil(60_000) { compose.onAllNodesWithContentDescription("返回项目").fetchSemanticsNodes().isNotEmpty() }
        val project = viewModel.activeProject.value!!
        assertEquals("PyTool" to "com.demo.pytool", project.name to project.packageName)
        assertEquals(ProjectLanguage.PYTHON_SCRIPT, project.language)
        // main.py is the only generated file that is checked.
        assertTrue(File(project.root, "main.py").isFile)
        assertTrue(compose.onAllNodesWithText("PyTool").fetchSemanticsNodes().isNotEmpty())
    }
}
