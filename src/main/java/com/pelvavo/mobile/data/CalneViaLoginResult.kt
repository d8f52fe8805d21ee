/*
 * Login outcome carrying an optional auth session and an optional verification challenge.
 */
package com.pelvavo.mobile.data

data class CalneViaLoginResult(
    val session: CalneViaAuthSession? = null,
    val challenge: CalneViaLoginChallenge? = null,
)
