/*
 * Login challenge value holding an id, a masked email and an expiry time, all as strings.
 */
package com.pelvavo.mobile.data

data class CalneViaLoginChallenge(
    val challengeId: String,
    val maskedEmail: String,
    val challengeExpiresAt: String
)
