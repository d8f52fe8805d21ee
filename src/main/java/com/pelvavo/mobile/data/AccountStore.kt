/*
 * Persists one JSON document under a single SharedPreferences key. save and savePendingChallenge
 * each replace the whole document, so a signed-in session and a pending challenge are never stored
 * together. load parses the document back and returns null when the value is missing, blank or
 * unparseable. clear removes the key.
 */
package com.pelvavo.mobile.data

import android.content.Context
import org.json.JSONObject

/**
 * Keeps the signed-in account (tokens + profile) and a pending new-device login challenge in
 * SharedPreferences. load() is null when nothing is stored.
 */
class AccountStore(context: Context) {
    /**
     * Taking the application context means the store never keeps an Activity alive.
     */
    private val preferences = context.applicationContext
        .getSharedPreferences("calnevia_account", Context.MODE_PRIVATE)

    fun load(): StoredAccountSession? {
        // A blank stored string counts as nothing stored.
        val raw = preferences.getString(KEY_SESSION, null)?.takeIf { it.isNotBlank() } ?: return null
        // Any JSON parse failure yields null instead of throwing.
        return runCatching {
            val json = JSONObject(raw)
            // After savePendingChallenge, token and refreshToken load as empty strings and account
            // loads as null, because optString returns "" for absent keys and those keys are not
            // written.
            StoredAccountSession(
                token = json.optString("token"),
                account = json.optJSONObject("account")?.let(::decodeAccount),
                refreshToken = json.optString("refreshToken"),
                pendingChallenge = json.optJSONObject("pendingChallenge")?.let { challenge ->
                    CalneViaLoginChallenge(
                        challengeId = challenge.optString("challengeId"),
                        maskedEmail = challenge.optString("maskedEmail"),
                        challengeExpiresAt = challenge.optString("challengeExpiresAt"),
                    )
                },
            )
        }.getOrNull()
    }

    /** Stores a signed-in session and drops any pending challenge. */
    fun save(session: CalneViaAuthSession) {
        // A fresh JSONObject replaces the entire stored value, and that is how any pending
        // challenge gets dropped.
        write(
            JSONObject()
                .put("token", session.token)
                .put("refreshToken", session.refreshToken)
                .put("account", encodeAccount(session.account))
        )
    }

    /** Stores a new-device challenge; the account stays signed out. */
    fun savePendingChallenge(challenge: CalneViaLoginChallenge) {
        write(
            JSONObject().put(
                "pendingChallenge",
                JSONObject()
                    .put("challengeId", challenge.challengeId)
                    .put("maskedEmail", challenge.maskedEmail)
                    .put("challengeExpiresAt", challenge.challengeExpiresAt)
            )
        )
    }

    fun clear() {
        // apply commits to disk asynchronously, but a following load already sees the change.
        preferences.edit().remove(KEY_SESSION).apply()
    }

    private fun write(json: JSONObject) {
        preferences.edit().putString(KEY_SESSION, json.toString()).apply()
    }

    private fun encodeAccount(account: CalneViaAccount): JSONObject = JSONObject()
        .put("id", account.id)
        .put("email", account.email)
        .put("displayName", account.displayName)
        .put("createdAt", account.createdAt)
        .put("username", account.username)
        .put("avatarUrl", account.avatarUrl)

    /**
     * A missing id decodes to 0 and missing text fields decode to "", so a partial record still
     * yields an account.
     */
    private fun decodeAccount(json: JSONObject): CalneViaAccount = CalneViaAccount(
        id = json.optLong("id"),
        email = json.optString("email"),
        displayName = json.optString("displayName"),
        createdAt = json.optString("createdAt"),
        username = json.optString("username"),
        avatarUrl = json.optString("avatarUrl"),
    )

    private companion object {
        const val KEY_SESSION = "session"
    }
}
