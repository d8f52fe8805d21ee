package com.pelvavo.mobile

import com.pelvavo.mobile.data.AppUpdateDecision
import com.pelvavo.mobile.data.CalneViaRelease
import com.pelvavo.mobile.data.CommunityAuthCodec
import com.pelvavo.mobile.data.appUpdateDecision
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules behind the Me tab's jobs: the update decision and the community sign-in codec. */
@RunWith(RobolectricTestRunner::class)
class MeRulesTest {
    private fun release(code: Int, minimum: Int = 1, force: Boolean = false) =
        CalneViaRelease(versionName = "v$code", versionCode = code, minimumVersionCode = minimum, forceUpdate = force,
            downloadUrl = "", apkSha256 = "", releaseNotes = "")

    @Test
    fun updateDecision() {
        // Same or older never prompts, even when flagged.
        assertEquals(AppUpdateDecision(false, false), appUpdateDecision(200, release(200, minimum = 300, force = true)))
        assertEquals(AppUpdateDecision(false, false), appUpdateDecision(200, release(150)))
        assertEquals(AppUpdateDecision(true, false), appUpdateDecision(200, release(201, minimum = 200)))
        assertEquals(AppUpdateDecision(true, true), appUpdateDecision(200, release(201, force = true)))
        assertEquals(AppUpdateDecision(true, true), appUpdateDecision(200, release(300, minimum = 201)))
    }

    @Test
    fun communityEnvelopeErrors() {
        fun message(http: Int, body: String) =
            assertThrows(IllegalStateException::class.java) { CommunityAuthCodec.decodeResponse(http, body) }.message
        assertEquals("社区认证服务返回了无效数据（HTTP 502）", message(502, "<html>bad gateway</html>"))
        assertEquals("用户名或密码错误", message(401, """{"code":401,"message":"用户名或密码错误"}"""))
        // A 2xx reply whose body code is not 200 still fails; a blank message falls back to the HTTP status.
        assertEquals("社区认证请求失败（HTTP 200）", message(200, """{"code":500,"message":""}"""))
        // Without a body code, the HTTP status decides.
        assertEquals("社区认证请求失败（HTTP 503）", message(503, """{"data":null}"""))
        assertEquals(7, CommunityAuthCodec.decodeResponse(200, """{"data":{"n":7}}""").getJSONObject("data").getInt("n"))
    }

    @Test
    fun communityLoginResultSessionOrChallenge() {
        val challenge = CommunityAuthCodec.loginResult(JSONObject(
            """{"verificationRequired":true,"challengeId":"c-1","maskedEmail":"a***@qq.com","challengeExpiresAt":"2026-12-16T15:00:00Z"}"""))
        assertNull(challenge.session)
        assertEquals("c-1", challenge.challenge!!.challengeId)
        assertEquals("a***@qq.com", challenge.challenge!!.maskedEmail)
        assertThrows(JSONException::class.java) { CommunityAuthCodec.loginResult(JSONObject("""{"verificationRequired":true}""")) }

        val session = CommunityAuthCodec.loginResult(JSONObject(
            """{"token":"t-legacy","refreshToken":"r-1","user":{"sub":"42","username":"alice","display_name":"Alice","avatar":"/u/a.png"}}"""))
        assertNull(session.challenge)
        val auth = session.session!!
        assertEquals("t-legacy", auth.token)
        assertEquals("r-1", auth.refreshToken)
        assertEquals(42L, auth.account.id)
        assertEquals("Alice", auth.account.displayName)
        assertEquals("https://www.app-host.example/u/a.png", auth.account.avatarUrl)
        assertEquals("a-1", CommunityAuthCodec.authSession(JSONObject(
            """{"accessToken":"a-1","token":"t-legacy","user":{"username":"bob"}}""")).token)
        assertEquals("bob", CommunityAuthCodec.authSession(JSONObject("""{"user":{"username":"bob"}}""")).account.displayName)
        assertThrows(JSONException::class.java) { CommunityAuthCodec.authSession(JSONObject("""{"accessToken":"a-1"}""")) }
    }
}
