// Stands in for the community sign-in service at https://community.example/api (CalneViaServiceClient.communityRequest
// + CommunityAuthCodec): captcha, e-mail code, register, token login with an optional
// new-device challenge, refresh, logout. Envelope {code:200,message,data}; users and tokens kept in memory.
package com.pelvavo.stubs

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import org.json.JSONObject

class CommunityAuthStub : StubServer() {
    class User(val id: Long, val username: String, val password: String, val email: String, val createdAt: String) {
        /** X-Installation-Id values that passed a new-device challenge. */
        val trustedInstallations: MutableSet<String> = ConcurrentHashMap.newKeySet()
        fun json(): JSONObject = JSONObject().put("id", id).put("username", username).put("email", email)
            .put("nickname", username).put("display_name", username).put("created_at", createdAt).put("avatar_url", "")
    }

    data class Captcha(val token: String, val question: String, val answer: Int)
    data class Challenge(val id: String, val username: String, val installationId: String, @Volatile var code: String)
    private data class Session(val username: String, val accessToken: String, val refreshToken: String)

    /** When true, a login from an X-Installation-Id the user has not verified yet gets an e-mail challenge. */
    @Volatile var requireDeviceVerification = false

    private val ids = AtomicLong(1000)
    private val users = ConcurrentHashMap<String, User>()
    private val captchas = ConcurrentHashMap<String, Captcha>()
    private val emailCodes = ConcurrentHashMap<String, String>()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val sessions = ConcurrentHashMap<String, Session>()
    @Volatile var lastCaptcha: Captcha? = null; private set
    @Volatile var lastChallenge: Challenge? = null; private set

    fun addUser(username: String, password: String, email: String): User =
        User(ids.incrementAndGet(), username, password, email, Instant.now().toString()).also { users[username] = it }

    fun user(username: String): User? = users[username]
    /** The registration code last sent to [email]. */
    fun emailCode(email: String): String? = emailCodes[email.trim().lowercase()]
    fun challenge(id: String): Challenge? = challenges[id]
    /** The account JSON of a live access token (also used by the app service's GET /account). */
    fun userForAccessToken(token: String): JSONObject? =
        sessions.values.firstOrNull { it.accessToken == token }?.let { users[it.username]?.json() }

    override fun handle(call: StubCall) {
        val path = call.path.removePrefix("/api")
        val body = if (call.request.body.isEmpty()) JSONObject() else call.request.json()
        val resend = Regex("/auth/token/login/challenge/([^/]+)/resend").matchEntire(path)
        when {
            call.method == "GET" && path == "/auth/captcha" -> {
                val a = Random.nextInt(1, 10)
                val b = Random.nextInt(1, 10)
                val captcha = Captcha(UUID.randomUUID().toString(), "$a + $b = ?", a + b)
                captchas[captcha.token] = captcha
                lastCaptcha = captcha
                ok(call, JSONObject().put("token", captcha.token).put("question", captcha.question))
            }
            call.method != "POST" -> fail(call, 404, "Not found")
            path == "/auth/send-code" -> {
                val email = body.optString("email").trim().lowercase()
                if (!email.contains('@')) return fail(call, 400, "邮箱格式不正确")
                emailCodes[email] = code()
                ok(call, JSONObject())
            }
            path == "/auth/register" -> {
                val username = body.optString("username").trim()
                val email = body.optString("email").trim()
                val captcha = captchas.remove(body.optString("captchaToken"))
                when {
                    captcha == null || captcha.answer != body.optInt("captchaAnswer", Int.MIN_VALUE) -> fail(call, 400, "验证码错误")
                    emailCodes[email.lowercase()] != body.optString("code") -> fail(call, 400, "邮箱验证码错误")
                    username.isBlank() || body.optString("password").isBlank() -> fail(call, 400, "用户名和密码不能为空")
                    users.containsKey(username) -> fail(call, 409, "用户名已被注册")
                    else -> {
                        emailCodes.remove(email.lowercase())
                        ok(call, JSONObject().put("user", addUser(username, body.optString("password"), email).json()))
                    }
                }
            }
            path == "/auth/token/login" -> {
                val user = users[body.optString("username").trim()]
                if (user == null || user.password != body.optString("password")) return fail(call, 401, "用户名或密码错误")
                val installation = call.header("X-Installation-Id").orEmpty()
                if (requireDeviceVerification && installation !in user.trustedInstallations) {
                    val challenge = Challenge(UUID.randomUUID().toString(), user.username, installation, code())
                    challenges[challenge.id] = challenge
                    lastChallenge = challenge
                    return ok(call, JSONObject().put("verificationRequired", true).put("challengeId", challenge.id)
                        .put("maskedEmail", user.email.take(1) + "***@" + user.email.substringAfter('@'))
                        .put("challengeExpiresAt", Instant.now().plus(10, ChronoUnit.MINUTES).toString()))
                }
                ok(call, session(user))
            }
            path == "/auth/token/login/verify" -> {
                val challenge = challenges[body.optString("challengeId")] ?: return fail(call, 400, "验证已过期，请重新登录")
                if (challenge.code != body.optString("verificationCode").trim()) return fail(call, 400, "验证码错误")
                challenges.remove(challenge.id)
                val user = users.getValue(challenge.username)
                user.trustedInstallations += challenge.installationId
                ok(call, session(user))
            }
            resend != null -> {
                val challenge = challenges[resend.groupValues[1]] ?: return fail(call, 400, "验证已过期，请重新登录")
                challenge.code = code()
                ok(call, JSONObject())
            }
            path == "/auth/token/refresh" -> {
                val old = sessions.values.firstOrNull { it.refreshToken == body.optString("refreshToken") }
                    ?: return fail(call, 401, "登录已过期，请重新登录")
                sessions.remove(old.accessToken)
                ok(call, session(users.getValue(old.username)))
            }
            path == "/auth/token/logout" -> {
                sessions.remove(body.optString("accessToken"))
                sessions.values.removeIf { it.refreshToken == body.optString("refreshToken") }
                ok(call, JSONObject())
            }
            else -> fail(call, 404, "Not found")
        }
    }

    private fun session(user: User): JSONObject {
        val session = Session(user.username, "access-${UUID.randomUUID()}", "refresh-${UUID.randomUUID()}")
        sessions[session.accessToken] = session
        val now = Instant.now()
        return JSONObject().put("accessToken", session.accessToken).put("refreshToken", session.refreshToken)
            .put("accessExpireTime", now.plus(2, ChronoUnit.HOURS).toString())
            .put("refreshExpireTime", now.plus(30, ChronoUnit.DAYS).toString())
            .put("user", user.json())
    }

    private fun code() = Random.nextInt(100000, 1000000).toString()

    private fun ok(call: StubCall, data: JSONObject) =
        call.json(200, JSONObject().put("code", 200).put("message", "success").put("data", data))

    private fun fail(call: StubCall, status: Int, message: String) =
        call.json(status, JSONObject().put("code", status).put("message", message).put("data", JSONObject.NULL))
}
