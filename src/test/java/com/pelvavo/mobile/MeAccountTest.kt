package com.pelvavo.mobile

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.pelvavo.mobile.DeviceState.waitLooping
import com.pelvavo.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Me tab's account against the community sign-in stand-in: log in, new-device code, register, refresh on resume, log out. */
@RunWith(RobolectricTestRunner::class)
class MeAccountTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = MeTab.around(compose)

    private val community get() = StubServers.community

    /** The view model's account store outlives the test's Application in this sandbox: leave it signed out. */
    @After
    fun signOut() = ViewModelProvider(compose.activity)[AppViewModel::class.java].accountStore.clear()

    private fun field(label: String) = compose.onNodeWithText(label).apply { performScrollTo() }

    private fun openLogin() {
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("登录").performClick()
        compose.onNodeWithText("登录账号").assertExists()
    }

    private fun logIn(username: String, password: String) {
        field("用户名或邮箱").performTextInput(username)
        field("密码").performTextInput(password)
        compose.inDialog(hasText("登录") and hasClickAction()).performClick()
    }

    @Test
    fun logInOnANewDeviceWithTheMailedCode() {
        community.addUser("alice", "secret-1", "alice@qq.com")
        community.requireDeviceVerification = true
        openLogin()
        logIn("alice", "secret-1")
        compose.waitForText("新设备验证")
        compose.onNodeWithText("验证码已发送至 a***@qq.com").assertExists()
        val challenge = community.lastChallenge!!
        val firstCode = challenge.code

        field("重新发送验证码").performClick()
        compose.waitForText("验证码已重新发送")
        compose.waitUntil(5_000) { challenge.code != firstCode }
        field("邮箱验证码").performTextInput(challenge.code)
        compose.inDialog(hasText("验证") and hasClickAction()).performClick()

        compose.waitForText("alice@qq.com")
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
        compose.waitForText(captcha.question)
        field("用户名").performTextInput("bob-dev")
        field("密码").performTextInput("secret-2")
        field("QQ 邮箱").performTextInput("10001@qq.com")
        field("发送").performClick()
        compose.waitUntil(15_000) { community.emailCode("10001@qq.com") != null }
        compose.waitForText("验证码已发送，请查收邮箱")
        field("邮箱验证码").performTextInput(community.emailCode("10001@qq.com")!!)
        field("答案").performTextInput(captcha.answer.toString())
        compose.inDialog(hasText("注册") and hasClickAction()).performClick()

        compose.waitForText("退出")
        compose.onNodeWithText("10001@qq.com").assertExists()
        compose.onNodeWithText("bob-dev").assertExists()
        assertEquals("10001@qq.com", community.user("bob-dev")!!.email)
    }

    @Test
    fun logInThenLogOut() {
        community.addUser("carol", "secret-3", "carol@qq.com")
        openLogin()
        logIn("carol", "secret-3")
        compose.waitForText("carol@qq.com")
        // Back from the background, the stored session's token is refreshed.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitLooping { community.requests.any { it.path == "/api/auth/token/refresh" } }
        compose.waitForText("carol@qq.com")

        compose.onNodeWithText("退出").performClick()
        compose.waitForText("已退出登录")
        compose.onNodeWithText("未登录").assertExists()
        assertTrue(community.requests.any { it.path == "/api/auth/token/logout" })
    }
}
