package com.pelvavo.mobile

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.pelvavo.mobile.data.GitHubDownloadConfig
import com.pelvavo.mobile.data.RootAccessManager
import com.pelvavo.mobile.ui.AiPanelLayout
import com.pelvavo.mobile.ui.AiPanelLayoutSettings
import com.pelvavo.mobile.ui.AiTaskWindowSettings
import com.pelvavo.mobile.ui.theme.StudioThemeController
import com.pelvavo.mobile.ui.theme.StudioThemeMode
import com.pelvavo.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** The settings centre's own settings and the pages the Me tab opens. */
@RunWith(RobolectricTestRunner::class)
class MeSettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = MeTab.around(compose)

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun settingsCentre() {
        compose.onNodeWithText("我的").performClick()
        compose.open("设置中心")
    }

    @Test
    fun themeAndAiTaskWindow() {
        settingsCentre()
        compose.open("编辑器与主题")
        compose.inDialog("夜间").performClick()
        assertEquals(StudioThemeMode.NIGHT, StudioThemeController.mode)
        compose.inDialog(isToggleable()).performClick()
        assertTrue(AiTaskWindowSettings.isEnabled(context))
        compose.inDialog("完成").performClick()
        compose.onNodeWithText("夜间").assertExists()
    }

    @Test
    fun editorAiPanelLayoutIsSaved() {
        settingsCentre()
        compose.open("编辑器 AI 面板")
        compose.inDialog("左侧侧边栏").performClick()
        compose.inDialog("保存").performClick()
        assertEquals(AiPanelLayout.LEFT_SIDEBAR, AiPanelLayoutSettings.mode(context))
        compose.onNodeWithText(AiPanelLayout.LEFT_SIDEBAR.title).assertExists()
    }

    @Test
    fun gitHubRoutesProbeAddAndDelete() {
        StubServers.gitHub.addRepo("calnevia", "tools", mapOf("pkg.bin" to ByteArray(4096) { it.toByte() }))
        settingsCentre()
        compose.open("GitHub 下载设置")
        compose.inDialog(hasText("测速地址")).performTextInput("https://raw.githubusercontent.com/calnevia/tools/main/pkg.bin")
        compose.inDialog(hasText("测速")).performClick()
        compose.waitUntil(30_000) { runCatching { compose.inDialog(hasText("GitHub 直连", substring = true)).assertExists() }.isSuccess }
        // The direct route and the gh-proxy.org route reach the GitHub stand-in; the fastest is kept.
        compose.inDialog(hasText("gh-proxy.org", substring = true) and hasText("KB/s", substring = true)).assertExists()
        assertNotNull(GitHubDownloadConfig.cachedRouteName(context))

        compose.inDialog(hasText("添加线路")).performClick()
        compose.inDialog(hasText("线路 4")).performTextReplacement("https://mirror.example/")
        compose.inDialog(hasText("线路 1")).assertExists()
        compose.onAllNodesWithContentDescription("删除线路").onFirst().performClick()
        compose.inDialog("保存").performClick()
        assertEquals(
            listOf("https://gh-proxy.com", "https://ghproxy.net", "https://mirror.example"),
            GitHubDownloadConfig.proxyRoutes(context),
        )
    }

    @Test
    fun rootRequestReportsTheOutcome() {
        settingsCentre()
        compose.open("未请求")
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("正在请求 Root 授权").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("未请求").fetchSemanticsNodes().isEmpty()
        }
        // Without a root manager: "设备未发现可用的 Root 管理器"; a host with a working su (uid 0) grants it.
        val granted = RootAccessManager.isGranted(context)
        compose.onAllNodesWithText(if (granted) "Root 权限已获得" else "设备未发现可用的 Root 管理器").onFirst().assertExists()
    }

    @Test
    fun pagesTheMeTabOpens() {
        compose.onNodeWithText("我的").performClick()
        compose.open("赞赏支持")
        compose.inDialog("感谢你对 CalneVia Studio 的支持").assertExists()
        compose.inDialog("关闭").performClick()

        compose.open("关于")
        compose.onNodeWithText("版本 2.0 (200)").assertExists()
        compose.open("隐私政策")
        compose.onNodeWithText("最后更新日期：2026年8月").assertExists()
        compose.onAllNodesWithContentDescription("返回").onFirst().performClick()
        compose.open("问题反馈")
        compose.onNodeWithText("联系方式（选填）").assertExists()
        assertEquals(0, compose.onAllNodesWithText("项目").fetchSemanticsNodes().size)
        compose.onNodeWithText("返回").performClick()
        compose.onNodeWithText("项目").assertExists()

        compose.onAllNodesWithContentDescription("返回").onFirst().performClick()
        compose.open("设置中心")
        compose.open("扩展商店")
        compose.onNodeWithText("扩展中心").assertExists()
        compose.onAllNodesWithContentDescription("返回设置中心").onFirst().performClick()
        compose.open("终端与 Git")
        compose.onNodeWithText("Git").performClick()
        compose.onNodeWithText("终端").assertDoesNotExist()
    }
}
