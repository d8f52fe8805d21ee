package com.pelvavo.mobile

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.pelvavo.mobile.data.LuaProtectionMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Me tab: its main page, the settings centre and the sub-pages, through the app's own screens. */
@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = DeviceState.around(compose)

    /** Scrolls whichever list holds [text] to it, then clicks it. */
    private fun open(text: String) {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices.reversed()) {
            if (runCatching { lists[i].performScrollToNode(hasText(text)) }.isSuccess) break
        }
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    @Test
    fun settingsCentrePages() {
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("账号、发布与应用设置").assertExists()
        open("登录")
        compose.onNodeWithText("青石论坛快捷登录").assertExists()
        compose.onNodeWithText("取消").performClick()

        open("设置中心")
        compose.onNodeWithText("可选的设备能力").assertExists()
        open("GitHub 下载设置")
        compose.onAllNodesWithText("线路 1").onFirst().assertExists()
        compose.onNodeWithText("取消").performClick()

        open("构建设置")
        open("明文开发")
        compose.waitForIdle()
        val viewModel = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        // The store keeps plain-text Lua out of release builds, so the choice falls back to standard.
        assertEquals(LuaProtectionMode.STANDARD, viewModel.buildSecurityState.value.luaProtection)
        compose.onNodeWithContentDescription("返回").performClick()

        open("签名密钥")
        open("创建签名")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("发布签名（当前）").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("返回").performClick()

        open("关于")
        compose.onNodeWithText("版本 2.0 (200)").assertExists()
        open("隐私政策")
        compose.onNodeWithText("最后更新日期：2026年8月").assertExists()
    }
}
