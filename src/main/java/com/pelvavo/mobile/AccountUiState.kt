/*
 * Holds an immutable snapshot of account UI state as one data class.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CalneViaAccount
import com.pelvavo.mobile.data.CalneViaCaptcha
import com.pelvavo.mobile.data.CalneViaLoginChallenge

/**
 * Defaults describe no account, captcha or pending challenge, and no loading.
 */
data class AccountUiState(
    val account: CalneViaAccount? = null,
    val isLoading: Boolean = false,
    val captcha: CalneViaCaptcha? = null,
    val pendingChallenge: CalneViaLoginChallenge? = null,
    val notice: String? = null
)
