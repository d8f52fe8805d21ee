package com.pelvavo.mobile.data

/** 本地保存的用户账户登录状态。 */
data class StoredAccountSession(
    val token: String = "",
    val account: CalneViaAccount? = null,
    val refreshToken: String = "",
    val pendingChallenge: CalneViaLoginChallenge? = null,
)
