// Stands in for the app's own service at http://service.example/api/v1 (CalneViaServiceClient.request):
// bootstrap, AI prompt, feedback, account, logout, events. Replies the natural way,
// {"success":true,"ok":true,"data":…}; the client reads its success flag under a hidden (empty) key, which this
// stand-in does not send, so the client's own error report ends those jobs (expected, documented).
package com.pelvavo.stubs

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class AppServiceStub : StubServer() {
    data class Release(
        val versionName: String,
        val versionCode: Int,
        val minimumVersionCode: Int = 1,
        val forceUpdate: Boolean = false,
        val downloadUrl: String = "",
        val apkSha256: String = "",
        val releaseNotes: String = "",
    )

    data class Announcement(
        val id: Long,
        val title: String,
        val content: String,
        val actionLabel: String = "",
        val actionUrl: String = "",
        val pinned: Boolean = false,
    )

    data class Support(
        val officialGroupName: String = "",
        val officialGroupUrl: String = "",
        val donationUrl: String = "",
        val donationQrUrl: String = "",
        val feedbackEnabled: Boolean = true,
    )

    @Volatile var release: Release? = null
    @Volatile var announcements: List<Announcement> = emptyList()
    @Volatile var support = Support()
    @Volatile var aiPrompt = "You are the CalneVia Studio assistant."
    @Volatile var aiPromptVersion = "1"
    @Volatile var aiPromptUpdatedAt = "2026-01-01T00:00:00Z"

    private val feedbackBodies = CopyOnWriteArrayList<JSONObject>()
    private val eventBodies = CopyOnWriteArrayList<JSONObject>()
    private val feedbackCounter = AtomicInteger()

    /** POST /feedback bodies, each with the feedback_id it was given. */
    val feedback: List<JSONObject> get() = feedbackBodies.toList()
    /** POST /events bodies, each with the bearer token it came with under "token". */
    val events: List<JSONObject> get() = eventBodies.toList()

    override fun handle(call: StubCall) {
        val path = call.path.removePrefix("/api/v1")
        when ("${call.method} $path") {
            "GET /bootstrap" -> ok(call, JSONObject()
                .put("release", release?.let {
                    JSONObject().put("version_name", it.versionName).put("version_code", it.versionCode)
                        .put("minimum_version_code", it.minimumVersionCode).put("force_update", it.forceUpdate)
                        .put("download_url", it.downloadUrl).put("apk_sha256", it.apkSha256).put("release_notes", it.releaseNotes)
                } ?: JSONObject.NULL)
                .put("announcements", JSONArray(announcements.map {
                    JSONObject().put("id", it.id).put("title", it.title).put("content", it.content)
                        .put("action_label", it.actionLabel).put("action_url", it.actionUrl).put("pinned", it.pinned)
                }))
                .put("support", support.let {
                    JSONObject().put("official_group_name", it.officialGroupName).put("official_group_url", it.officialGroupUrl)
                        .put("donation_url", it.donationUrl).put("donation_qr_url", it.donationQrUrl)
                        .put("feedback_enabled", if (it.feedbackEnabled) "1" else "0")
                }))
            "GET /ai/prompt" -> ok(call, JSONObject().put("version", aiPromptVersion).put("prompt", aiPrompt)
                .put("sha256", StubServers.sha256Hex(aiPrompt.toByteArray(Charsets.UTF_8))).put("updated_at", aiPromptUpdatedAt))
            "POST /feedback" -> {
                val body = call.request.json()
                if (body.optString("message").isBlank()) return fail(call, 400, "反馈内容不能为空")
                val id = "fb-${feedbackCounter.incrementAndGet()}"
                feedbackBodies += body.put("feedback_id", id)
                ok(call, JSONObject().put("feedback_id", id))
            }
            "GET /account" -> {
                val user = StubServers.community.userForAccessToken(call.bearer())
                    ?: return fail(call, 401, "登录已失效，请重新登录")
                ok(call, JSONObject().put("user", user))
            }
            "POST /auth/logout" -> {
                if (call.bearer().isBlank()) return fail(call, 401, "未登录")
                ok(call, JSONObject())
            }
            "POST /events" -> {
                eventBodies += call.request.json().put("token", call.bearer())
                ok(call, JSONObject())
            }
            else -> fail(call, 404, "Not found")
        }
    }

    private fun ok(call: StubCall, data: JSONObject) =
        call.json(200, JSONObject().put("success", true).put("ok", true).put("data", data))

    private fun fail(call: StubCall, status: Int, message: String) =
        call.json(status, JSONObject().put("success", false).put("ok", false).put("message", message))
}
