/*
 * Drives the Projects tab of MainActivity under Robolectric inside DeviceState.around. Each test
 * first waits for the seeded HelloCalneVia project, then works the tab through its semantics and
 * checks the results against AppViewModel.uiState, activeProject and the files under each
 * project's root. File pickers are answered through Robolectric's activity shadow: the test takes
 * the next intent started for a result, checks its action, and sends back a file Uri as the picked
 * result. The workbench is recognised by its back-to-project content description, which
 * assertWorkbenchShows waits for before it looks for the project name.
 */
package com.pelvavo.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.pelvavo.mobile.data.WorkspacePaths
import com.pelvavo.mobile.model.ProjectLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** The Projects tab: the starter project, refresh, open, delete, icon and zip import. */
@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = DeviceState.around(compose)

    /**
     * Looked up on each read, so it follows compose.activity.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    private fun waitForText(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun assertWorkbenchShows(name: String) {
        // Waits up to 60 seconds; waitUntil throws when the time runs out.
        compose.waitUntil(60_000) { compose.onAllNodesWithContentDescription("返回项目").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty())
    }

    /**
     * single throws when no project or more than one project has this name, so every use also
     * asserts that the starter is unique.
     */
    private val starter get() = viewModel.uiState.value.projects.single { it.name == "HelloCalneVia" }

    @Test
    fun firstLaunchSeedsTheStarterProjectAndRefreshListsNewOnes() {
        waitForText("HelloCalneVia")
        // The Default template is copied, but the Lua marker file's name is empty, so the
        // language analysis falls through to C++ (an empty build text "contains" the empty word).
        assertTrue(File(starter.root, "main.lua").isFile)
        assertEquals(ProjectLanguage.CPP_CONSOLE, starter.language)
        // The card's subtitle follows the language detected above.
        compose.onNodeWithText("C++ 项目 · C++ 原生程序").assertExists()

        // The folder is written straight into the projects root, so the app only learns of it
        // through the refresh button.
        File(WorkspacePaths.projectsRoot(), "Later").apply { mkdirs(); resolve("main.py").writeText("print(1)\n") }
        compose.onNodeWithContentDescription("刷新项目").performClick()
        waitForText("Later")
        // A folder holding only main.py is enough to list as a Python project.
        compose.onNodeWithText("Python 3 项目 · Python 脚本与自动化").assertExists()
    }

    @Test
    fun openingAProjectShowsTheWorkbench() {
        waitForText("HelloCalneVia")
        compose.onNodeWithText("HelloCalneVia").performClick()
        assertWorkbenchShows("HelloCalneVia")
        assertEquals("HelloCalneVia", viewModel.activeProject.value?.name)
    }

    @Test
    fun deleteAsksFirstThenRemovesTheProject() {
        waitForText("HelloCalneVia")
        val root = starter.root
        compose.onNodeWithContentDescription("项目操作").performClick()
        compose.onNodeWithText("删除").performClick()
        // The first 删除 is the menu item; the dialog must then show the project's name before the
        // second 删除 confirms.
        compose.onNodeWithText("将删除“HelloCalneVia”及其中的全部文件。").assertExists()
        compose.onNodeWithText("删除").performClick()
        // The wait is on the list in uiState, which becomes empty because the starter was the only
        // project.
        compose.waitUntil(60_000) { viewModel.uiState.value.projects.isEmpty() }
        assertFalse(root.exists())
        compose.onNodeWithText("HelloCalneVia").assertDoesNotExist()
    }

    @Test
    fun changingTheIconTakesAPickedImage() {
        waitForText("HelloCalneVia")
        val png = File(compose.activity.cacheDir, "icon.png")
        // A blank 40 by 30 ARGB image is saved as PNG in the cache before the picker opens.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", png)
        // The node showing the starter's language, C++, is what starts the image pick here.
        compose.onNodeWithText("C++").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        // Delivering the result runs the picker's callback, and the icon file is written
        // afterwards, hence the wait on iconFile.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        compose.waitUntil(60_000) { starter.iconFile.isFile }
        // The card decodes the icon when it is composed again, here on the way back to the tab.
        compose.onNodeWithText("扩展").performClick()
        compose.onNodeWithText("项目").performClick()
        compose.onNodeWithContentDescription("HelloCalneVia 项目图标，点击更换").assertExists()
    }

    @Test
    fun importingAZipAddsTheProjectAndOpensIt() {
        waitForText("HelloCalneVia")
        // The archive's file name, PyDemo, becomes the imported project's name.
        val zip = File(compose.activity.cacheDir, "PyDemo.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("main.py"))
            out.write("print('hi')\n".toByteArray())
            out.closeEntry()
        }
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("导入项目").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        assertWorkbenchShows("PyDemo")
        val imported = viewModel.uiState.value.projects.single { it.name == "PyDemo" }
        assertEquals(ProjectLanguage.PYTHON_SCRIPT, imported.language)
        // The package is com.imported followed by the lower-cased name: PyDemo gives
        // com.imported.pydemo.
        assertEquals("com.imported.pydemo", imported.packageName)
        assertTrue(File(imported.root, "main.py").isFile)
    }
}
