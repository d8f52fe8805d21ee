package com.pelvavo.mobile

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import com.pelvavo.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** The Me tab's account against the community sign-in stand-in: log in, new-device code, register, refresh, log out. */
@RunWith(RobolectricTestRunner::class)
class MeAccountTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                StubServers.start().reset()
                base.evaluate()
            }
        }
    }.around(DeviceState.around(compose))

    private val community get() = StubServers.community

    private fun dialogButton(text: String) =
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog()) and SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsActions.OnClick))

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openLogin() {
        compose.onNodeWithText("我的").performClick()
        compose.waitForIdle()
        System.err.println("TREE " + compose.onAllNodes(androidx.compose.ui.test.isRoot()).let { r -> r.fetchSemanticsNodes().indices.joinToString("\n") { r[it].printToString() } })
        compose.onNodeWithText("登录").performClick()
        compose.onNodeWithText("登录账号").assertExists()
    }

    private fun logIn(username: String, password: String) {
        compose.onNodeWithText("用户名或邮箱").performTextInput(username)
        compose.onNodeWithText("密码").performTextInput(password)
        dialogButton("登录").performClick()
    }

    @Test
    fun logInOnANewDeviceWithTheMailedCode() {
        community.addUser("alice", "secret-1", "alice@qq.com")
        community.requireDeviceVerification = true
        openLogin()
        logIn("alice", "secret-1")
        waitForText("新设备验证")
        compose.onNodeWithText("验证码已发送至 a***@qq.com").assertExists()
        val challenge = community.lastChallenge!!
        val firstCode = challenge.code

        compose.onNodeWithText("重新发送验证码").performClick()
        waitForText("验证码已重新发送")
        compose.waitUntil(5_000) { challenge.code != firstCode }
        compose.onNodeWithText("邮箱验证码").performTextInput(challenge.code)
        dialogButton("验证").performClick()

        waitForText("alice@qq.com")
        compose.onNodeWithText("退出").assertExists()
        assertTrue(community.requests.any { it.path.endsWith("/challenge/${challenge.id}/resend") })
        assertTrue(challenge.installationId.isNotBlank())
        assertTrue(challenge.installationId in community.user("alice")!!.trustedInstallations)
    }

    @Test
    fun registerWithCaptchaAndMailedCode() {
        openLogin()
        compose.onNodeWithText("没有账号？注册").performClick()
        compose.waitUntil(15_000) { community.lastCaptcha != null }
        val captcha = community.lastCaptcha!!
        waitForText(captcha.question)
        compose.onNodeWithText("用户名").performTextInput("bob-dev")
        compose.onNodeWithText("密码").performTextInput("secret-2")
        compose.onNodeWithText("QQ 邮箱").performTextInput("10001@qq.com")
        compose.onNodeWithText("发送").performClick()
        compose.waitUntil(15_000) { community.emailCode("10001@qq.com") != null }
        waitForText("验证码已发送，请查收邮箱")
        compose.onNodeWithText("邮箱验证码").performTextInput(community.emailCode("10001@qq.com")!!)
        compose.onNodeWithText("答案").performTextInput(captcha.answer.toString())
        dialogButton("注册").performClick()

        waitForText("10001@qq.com")
        compose.onNodeWithText("bob-dev").assertExists()
        assertEquals("10001@qq.com", community.user("bob-dev")!!.email)
    }

    @Test
    fun sessionRefreshesOnResumeAndLogsOut() {
        community.addUser("carol", "secret-3", "carol@qq.com")
        openLogin()
        logIn("carol", "secret-3")
        waitForText("carol@qq.com")
        val refreshes = { community.requests.count { it.path == "/api/auth/token/refresh" } }
        val before = refreshes()

        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(15_000) { refreshes() > before }
        compose.waitForIdle()
        compose.onNodeWithText("carol@qq.com").assertExists()

        compose.onNodeWithText("退出").performClick()
        waitForText("已退出登录")
        compose.onNodeWithText("未登录").assertExists()
        assertTrue(community.requests.any { it.path == "/api/auth/token/logout" })
    }
}
