/*
 * Creates an account on the IO dispatcher, then tries an immediate login and sets the account UI
 * state from the outcome. A saved session counts as registered. A login challenge is stored so
 * email-code verification can finish. Any other outcome leaves the user to sign in by password. A
 * registration failure clears loading, reloads the captcha and shows the error.
 */
package com.pelvavo.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.registerAccount(
    username: String,
    email: String,
    password: String,
    code: String,
    captchaToken: String,
    captchaAnswer: Int,
    onFinished: (Boolean) -> Unit,
) {
    var registered = false
    runCatching {
        withContext(Dispatchers.IO) {
            createAccountAttempt(this@registerAccount, username, email, password, code, captchaToken, captchaAnswer)
        }
    }.onSuccess {
        val loginResult = runCatching {
            withContext(Dispatchers.IO) { loginAfterRegister(this@registerAccount, username, password) }
        }.getOrNull()
        val session = loginResult?.session
        val challenge = loginResult?.challenge
        if (session != null) {
            accountStore.save(session)
            _accountUiState.value = AccountUiState(session.account)
            accountNotice("账号已创建并登录")
            registered = true
        } else if (challenge != null) {
            accountStore.savePendingChallenge(challenge)
            _accountUiState.value = AccountUiState(isLoading = false, pendingChallenge = challenge)
            accountNotice("账号已创建，需要邮箱验证码完成新设备登录")
        } else {
            _accountUiState.value = AccountUiState(isLoading = false)
            accountNotice("账号已创建，请使用密码登录")
        }
    }.onFailure { error ->
        _accountUiState.value = _accountUiState.value.copy(isLoading = false)
        loadRegistrationCaptcha()
        accountNotice(error.message ?: "注册失败")
    }
    // Runs after either branch, with true only when a session was saved.
    onFinished(registered)
}
