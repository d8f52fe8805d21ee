/*
 * Pairs a token with its account; the refresh token and both expiry times default to empty
 * strings.
 */
package com.pelvavo.mobile.data

data class CalneViaAuthSession(
    val token: String,
    val account: CalneViaAccount,
    val refreshToken: String = "",
    val accessExpireTime: String = "",
    val refreshExpireTime: String = ""
)
