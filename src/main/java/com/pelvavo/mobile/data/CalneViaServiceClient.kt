/*
 * Talks to two JSON-over-HTTP services: a main service for bootstrap data, the AI prompt,
 * feedback, account and event calls, and a community auth service for registration, captcha, login
 * with an optional verification step, token refresh and logout. Each public method builds a
 * JSONObject body and sends it through request or communityRequest. Those open one
 * HttpURLConnection per call and disconnect it afterwards. Private mappers or CommunityAuthCodec
 * then turn the returned data object into app types. Community calls carry device headers and an
 * installation id that is read or created once, at construction. appUpdateDecision compares a
 * parsed release with the running version code.
 */
package com.pelvavo.mobile.data

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Builds AppUpdateDecision from two flags: whether an update is offered, and whether it is
 * mandatory. Example: current 150 and release 200 with minimum 180 and forceUpdate false gives
 * (true, true). With minimum 120 it gives (true, false). Release 150 or lower gives (false,
 * false), whatever forceUpdate says.
 */
fun appUpdateDecision(
    currentVersionCode: Int,
    release: CalneViaRelease,
): AppUpdateDecision {
    if (release.versionCode <= currentVersionCode) {
        return AppUpdateDecision(
            false,
            false,
        )
    }
    return AppUpdateDecision(
        true,
        release.forceUpdate || currentVersionCode < release.minimumVersionCode,
    )
}

// Site-relative avatar paths are resolved against the service host.
internal fun normalizeCommunityAvatarUrl(value: String): String {
    // Whitespace is trimmed before the checks, so " /a.png" still counts as site-relative. Values
    // with no scheme and no leading slash come back trimmed but otherwise unchanged.
    val raw = value.trim()
    return when {
        raw.startsWith("http://") || raw.startsWith("https://") -> raw
        raw.startsWith("/") -> "https://www.app-host.example$raw"
        else -> raw
    }
}
/**
 * communityAuthBaseUrl defaults to baseUrl, so one host can serve both request paths. context is
 * optional; without it, a fresh random installation id is made for each client instance.
 */
class CalneViaServiceClient(
    baseUrl: String,
    communityAuthBaseUrl: String = baseUrl,
    context: Context? = null,
) {
    private val base = baseUrl.trim().trimEnd(*charArrayOf())
    private val authBase = communityAuthBaseUrl.trim().trimEnd(*charArrayOf())
    /**
     * Only the application context is kept, so the client never holds a reference to an Activity.
     */
    private val appContext = context?.applicationContext
    /**
     * Property initializers run in declaration order, so this line must stay below appContext;
     * placed above it, loadInstallationId would see a null context.
     */
    private val installationId = loadInstallationId()

    fun bootstrap(): CalneViaBootstrap {
        val data = request("GET", "/bootstrap").getJSONObject("data")
        // A missing announcements array becomes an empty list, and a missing release object
        // becomes a null release.
        val announcements = data.optJSONArray("announcements")?.let { array ->
            List(array.length()) { index -> announcement(array.getJSONObject(index)) }
        }.orEmpty()
        // A missing support object is mapped from an empty JSONObject, so every support field gets
        // its optString default.
        return CalneViaBootstrap(
            release = data.optJSONObject("release")?.let(::release),
            announcements = announcements,
            support = support(data.optJSONObject("support") ?: JSONObject()),
        )
    }

    /**
     * prompt and sha256 are required, and getString throws when either is absent. A blank version
     * becomes "server". The hash is lowercased so it compares equal to lowercase hex however the
     * server cased it.
     */
    fun aiPrompt(): CalneViaAiPrompt {
        val data = request("GET", "/ai/prompt").getJSONObject("data")
        return CalneViaAiPrompt(
            version = data.optString("version").ifBlank { "server" },
            prompt = data.getString("prompt").trim(),
            sha256 = data.getString("sha256").lowercase(),
            updatedAt = data.optString("updated_at"),
        )
    }

    /**
     * The category is always "app". The method returns the server-assigned feedback id. A failed
     * response surfaces as an IllegalStateException thrown by request.
     */
    fun submitFeedback(message: String, contact: String, appVersion: String, androidVersion: String, deviceModel: String, logExcerpt: String = ""): String {
        val response = request("POST", "/feedback", JSONObject()
            .put("category", "app")
            .put("message", message)
            .put("contact", contact)
            .put("app_version", appVersion)
            .put("android_version", androidVersion)
            .put("device_model", deviceModel)
            .put("log_excerpt", logExcerpt))
        return response.getJSONObject("data").getString("feedback_id")
    }

    /**
     * The request body is encoded by CommunityAuthCodec.registrationBody, and the call goes to the
     * auth host rather than the main service.
     */
    fun register(username: String, email: String, password: String, code: String, captchaToken: String, captchaAnswer: Int): CalneViaAccount {
        val data = communityRequest(
            "POST",
            "/auth/register",
            CommunityAuthCodec.registrationBody(username, email, password, code, captchaToken, captchaAnswer),
        ).getJSONObject("data")
        // The user object is accepted either nested under "user" or as the data object itself.
        return account(data.optJSONObject("user") ?: data)
    }

    /**
     * The challenge in the result carries the id that verifyLogin and resendLoginCode later take
     * as challengeId.
     */
    fun login(username: String, password: String): CalneViaLoginResult {
        val data = communityRequest(
            "POST",
            "/auth/token/login",
            JSONObject().put("username", username).put("password", password),
        ).getJSONObject("data")
        return CommunityAuthCodec.loginResult(data)
    }

    /**
     * The response is discarded; only an exception raised by communityRequest can be observed.
     */
    fun sendRegistrationCode(email: String) {
        communityRequest("POST", "/auth/send-code", JSONObject().put("email", email))
    }

    fun captcha(): CalneViaCaptcha {
        val data = communityRequest("GET", "/auth/captcha").getJSONObject("data")
        return CalneViaCaptcha(token = data.getString("token"), question = data.getString("question"))
    }

    fun verifyLogin(challengeId: String, verificationCode: String): CalneViaAuthSession {
        val data = communityRequest(
            "POST",
            "/auth/token/login/verify",
            JSONObject().put("challengeId", challengeId).put("verificationCode", verificationCode),
        ).getJSONObject("data")
        return CommunityAuthCodec.authSession(data)
    }

    fun resendLoginCode(challengeId: String) {
        // No body is sent, so doOutput stays false. challengeId is placed into the path as given,
        // without URL encoding.
        communityRequest("POST", "/auth/token/login/challenge/${challengeId}/resend")
    }

    fun refresh(refreshToken: String): CalneViaAuthSession {
        val data = communityRequest("POST", "/auth/token/refresh", JSONObject().put("refreshToken", refreshToken)).getJSONObject("data")
        return CommunityAuthCodec.authSession(data)
    }

    /**
     * Uses the main service with a bearer header, whereas the community token calls send their
     * tokens in the JSON body.
     */
    fun account(token: String): CalneViaAccount {
        val user = request("GET", "/account", token = token).getJSONObject("data").getJSONObject("user")
        return account(user)
    }

    /**
     * An empty JSON object is posted so the request still carries a body and a JSON Content-Type.
     */
    fun logout(token: String) { request("POST", "/auth/logout", JSONObject(), token) }

    fun communityLogout(accessToken: String, refreshToken: String) {
        communityRequest("POST", "/auth/token/logout", JSONObject()
            .put("accessToken", accessToken)
            .put("refreshToken", refreshToken))
    }

    /**
     * The token is passed on as the bearer header; request leaves out the Authorization header
     * when the token is blank.
     */
    fun trackEvent(token: String, eventName: String, sessionId: String, appVersion: String, deviceModel: String) {
        request("POST", "/events", JSONObject()
            .put("event_name", eventName)
            .put("session_id", sessionId)
            .put("app_version", appVersion)
            .put("device_model", deviceModel), token)
    }

    /**
     * Sends one call to the main service; each path starts with "/" and is appended to base by
     * plain string concatenation. The body is written as UTF-8 before responseCode is read,
     * because reading the code completes the request. A non-2xx status throws
     * IllegalStateException carrying the server's "message", or the numeric status when the
     * message is blank. A response that is not JSON makes the JSONObject constructor throw.
     */
    private fun request(method: String, path: String, body: JSONObject? = null, token: String = ""): JSONObject {
        // Both http and https bases are accepted here; communityRequest accepts only https.
        require(base.startsWith("https://") || base.startsWith("http://")) { "CalneVia 服务地址无效" }
        val connection = URL("$base$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "CalneVia-Studio/2.0")
        if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (body != null) connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            // On an error status the body comes from errorStream, falling back to inputStream when
            // errorStream is null, so the server's error message can still be read.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
            val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            if (connection.responseCode !in 200..299 || !json.optBoolean("")) {
                throw IllegalStateException(json.optString("message").ifBlank { "${connection.responseCode}" })
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Requires HTTPS. Content-Type is set even for bodiless GET calls. The headers identify the
     * platform, this installation, the device manufacturer and model, and the OS release, plus a
     * fixed app version. The status code and raw body text go to
     * CommunityAuthCodec.decodeResponse, whose result is returned.
     */
    private fun communityRequest(method: String, path: String, body: JSONObject? = null): JSONObject {
        require(authBase.startsWith("https://")) { "社区认证地址必须使用 HTTPS" }
        val connection = URL("$authBase$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("X-Client-Platform", "ANDROID")
        connection.setRequestProperty("X-Installation-Id", installationId)
        connection.setRequestProperty("X-Device-Name", "${Build.MANUFACTURER} ${Build.MODEL}")
        connection.setRequestProperty("X-OS-Version", "Android ${Build.VERSION.RELEASE}")
        connection.setRequestProperty("X-App-Version", "2.0")
        connection.setRequestProperty("X-App-Version-Code", "200")
        connection.setRequestProperty("User-Agent", "CalneVia-Studio/2.0 (Android)")
        if (body != null) connection.doOutput = true
        try {
            if (body != null) connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }
            return CommunityAuthCodec.decodeResponse(connection.responseCode, stream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * minimum_version_code defaults to 1, so its absence never makes an update mandatory for
     * installed codes of 1 or more. A missing version_code reads as 0, which appUpdateDecision
     * never offers for a current code of 0 or more.
     */
    private fun release(json: JSONObject) = CalneViaRelease(
        versionName = json.optString("version_name"),
        versionCode = json.optInt("version_code"),
        minimumVersionCode = json.optInt("minimum_version_code", 1),
        forceUpdate = json.optBoolean("force_update"),
        downloadUrl = json.optString("download_url"),
        apkSha256 = json.optString("apk_sha256"),
        releaseNotes = json.optString("release_notes"),
    )

    private fun announcement(json: JSONObject) = CalneViaAnnouncement(
        id = json.optLong(""),
        title = json.optString("title"),
        content = json.optString("content"),
        actionLabel = json.optString("action_label"),
        actionUrl = json.optString("action_url"),
        pinned = json.optBoolean("pinned"),
    )

    /**
     * feedback_enabled is compared as a string: it is on only when the value equals "1", and also
     * when the key is absent, since the default is "1".
     */
    private fun support(json: JSONObject) = CalneViaSupport(
        groupName = json.optString("official_group_name"),
        groupUrl = json.optString("official_group_url"),
        donationUrl = json.optString("donation_url"),
        donationQrUrl = json.optString("donation_qr_url"),
        feedbackEnabled = json.optString("feedback_enabled", "1") == "1",
    )

    /**
     * displayName prefers nickname, then display_name, then username. The avatar is the first
     * non-blank of avatar_url, avatarUrl and avatar, then normalized. The id's fallback is "sub"
     * parsed as a Long, or 0 when that is absent or not numeric.
     */
    private fun account(json: JSONObject) = CalneViaAccount(
        id = json.optLong("", json.optString("sub").toLongOrNull() ?: 0L),
        email = json.optString("email"),
        displayName = json.optString("nickname").ifBlank { json.optString("display_name") }.ifBlank { json.optString("username") },
        createdAt = json.optString("created_at"),
        username = json.optString("username"),
        avatarUrl = normalizeCommunityAvatarUrl(
            json.optString("avatar_url").ifBlank { json.optString("avatarUrl") }.ifBlank { json.optString("avatar") },
        ),
    )

    // Reuses the stored installation id, or creates and stores a new one.
    private fun loadInstallationId(): String {
        // Without a context, preferences is null: nothing is read or stored, and each client gets
        // a new UUID.
        val preferences = appContext?.getSharedPreferences("calnevia_installation", Context.MODE_PRIVATE)
        // A blank stored value is treated as absent and replaced.
        preferences?.getString("", null)?.takeIf { it.isNotBlank() }?.let { return it }
        return UUID.randomUUID().toString().also {
            // apply persists asynchronously; the new id is returned at once without waiting for
            // the write.
            preferences?.edit()?.putString("", it)?.apply()
        }
    }
}
