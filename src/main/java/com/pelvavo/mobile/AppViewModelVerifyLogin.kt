/*
 * Verifies a login code on the IO dispatcher, then saves the session and shows the account, or
 * clears loading and shows the error.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CalneViaAuthSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.verifyLoginFlow(
    challengeId: String,
    verificationCode: String,
    onFinished: (Boolean) -> Unit
) {
    runCatching {
        withContext(Dispatchers.IO) { serviceClient.verifyLogin(challengeId, verificationCode) }
    }.onSuccess { session: CalneViaAuthSession ->
        accountStore.save(session)
        _accountUiState.value = AccountUiState(account = session.account)
        accountNotice("登录成功")
    }.onFailure { error ->
        _accountUiState.value = _accountUiState.value.copy(isLoading = false)
        accountNotice(error.message ?: "登录验证失败")
    }.onSuccess {
        onFinished(true)
    }.onFailure {
        onFinished(false)
    }
}
