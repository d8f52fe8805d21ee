package com.pelvavo.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.pelvavo.mobile.data.WorkspacePaths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The prompt for projects left in the legacy AndLua folder: take over, not now. */
@RunWith(RobolectricTestRunner::class)
class AndLuaTakeOverTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** One project left by AndLua in its legacy folder (the scanner wants a main.lua), before the app starts. */
    private val legacyAndLuaProject = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                File(WorkspacePaths.legacyAndLuaProjectsRoot(), "OldApp").apply {
                    mkdirs()
                    resolve("main.lua").writeText("print('old')\n")
                    resolve("init.lua").writeText("appname=\"OldApp\"\npackagename=\"com.old.app\"\n")
                }
                base.evaluate()
            }
        }
    }

    @get:Rule
    val rules: TestRule = DeviceState.around(RuleChain.outerRule(legacyAndLuaProject).around(compose))

    private val viewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    private fun waitForText(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun takeOverPromptReachesTheRepositoryWhichCopiesNothing() {
        waitForText("检测到 1 个项目位于 /storage/emulated/0/AndLua/project/。是否接管到 CalneVia Studio？原目录会保留。")
        compose.onNodeWithText("接管").performClick()
        // The repository wants a marker file whose name is left empty, so no candidate qualifies
        // (the refresh after it scans the kept folder again and offers it once more).
        waitForText("已接管 0 个项目")
        assertTrue(File(WorkspacePaths.legacyAndLuaProjectsRoot(), "OldApp/main.lua").isFile)
        assertTrue(viewModel.uiState.value.projects.none { it.name == "OldApp" })
    }

    @Test
    fun notNowClosesThePromptAndLeavesTheLegacyFolder() {
        waitForText("发现 AndLua 项目")
        assertEquals("com.old.app", viewModel.uiState.value.legacyAndLuaProjects.single().packageName)
        compose.onNodeWithText("暂不").performClick()
        compose.onNodeWithText("发现 AndLua 项目").assertDoesNotExist()
        assertTrue(viewModel.uiState.value.legacyAndLuaProjects.isEmpty())
        assertTrue(File(WorkspacePaths.legacyAndLuaProjectsRoot(), "OldApp/main.lua").isFile)
    }
}
