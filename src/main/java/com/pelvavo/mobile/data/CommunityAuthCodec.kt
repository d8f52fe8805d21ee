/*
 * Builds the community registration body and decodes auth responses. decodeResponse runs first and
 * rejects bad JSON or a failing status. loginResult then turns the decoded data into either an
 * email challenge or a session, and authSession and account fill in the session.
 */
package com.pelvavo.mobile.data

import org.json.JSONObject

internal object CommunityAuthCodec {
    fun registrationBody(
        username: String,
        email: String,
        password: String,
        code: String,
        captchaToken: String,
        captchaAnswer: Int,
    ): JSONObject = JSONObject()
        .put("username", username)
        .put("password", password)
        .put("email", email)
        .put("code", code)
        .put("captchaToken", captchaToken)
        .put("captchaAnswer", captchaAnswer)

    fun decodeResponse(httpCode: Int, rawResponse: String): JSONObject {
        val json = runCatching { JSONObject(rawResponse) }.getOrElse {
            error("社区认证服务返回了无效数据（HTTP $httpCode）")
        }
        // The body's code falls back to the HTTP status. A 200 response without a code passes, but
        // a body code of 401 inside an HTTP 200 still fails.
        val statusCode = json.optInt("code", httpCode)
        if (httpCode !in 200..299 || statusCode != 200) {
            // When the body has no message, or only a blank one, the generic text with the HTTP
            // status is used instead.
            error(json.optString("message").ifBlank { "社区认证请求失败（HTTP $httpCode）" })
        }
        return json
    }

    fun loginResult(data: JSONObject): CalneViaLoginResult {
        // A true verificationRequired flag yields a challenge and no session. getString throws if
        // challengeId is missing.
        return if (data.optBoolean("verificationRequired")) {
            CalneViaLoginResult(
                challenge = CalneViaLoginChallenge(
                    challengeId = data.getString("challengeId"),
                    maskedEmail = data.optString("maskedEmail"),
                    challengeExpiresAt = data.optString("challengeExpiresAt"),
                )
            )
        } else {
            CalneViaLoginResult(session = authSession(data))
        }
    }

    fun authSession(data: JSONObject): CalneViaAuthSession {
        // accessToken wins. token is read only when accessToken is missing or blank. A missing
        // user object makes getJSONObject throw.
        val token = data.optString("accessToken").ifBlank { data.optString("token") }
        return CalneViaAuthSession(
            token = token,
            account = account(data.getJSONObject("user")),
            refreshToken = data.optString("refreshToken"),
            accessExpireTime = data.optString("accessExpireTime"),
            refreshExpireTime = data.optString("refreshExpireTime"),
        )
    }

    /**
     * The ID falls back to sub parsed as a number, then to 0. The display name tries nickname,
     * then display_name, then username. The avatar tries three keys before normalizing.
     */
    private fun account(data: JSONObject): CalneViaAccount = CalneViaAccount(
        id = data.optLong("id", data.optString("sub").toLongOrNull() ?: 0L),
        email = data.optString("email"),
        displayName = data.optString("nickname").ifBlank {
            data.optString("display_name").ifBlank { data.optString("username") }
        },
        createdAt = data.optString("created_at"),
        username = data.optString("username"),
        avatarUrl = normalizeCommunityAvatarUrl(
            data.optString("avatar_url").ifBlank {
                data.optString("avatarUrl").ifBlank { data.optString("avatar") }
            },
        ),
    )
}
