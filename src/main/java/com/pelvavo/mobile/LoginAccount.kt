/*
 * Logs in on the IO dispatcher and updates the account UI state from the outcome. A returned
 * session is saved and shown, a returned challenge is stored as pending, and a thrown error only
 * clears the loading flag.
 */
package com.pelvavo.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.loginAccount(onFinished: (Boolean) -> Unit, username: String, password: String) {
        // onFinished runs once at the end and gets true only when a session came back, so a
        // pending challenge and a failure both report false.
        var finished = false
        runCatching {
            withContext(Dispatchers.IO) {
                loginWithTrimmedUsername(username, password)
            }
        }.onSuccess { result ->
            if (result.session != null) {
                accountStore.save(result.session)
                _accountUiState.value = AccountUiState(account = result.session.account)
                accountNotice("登录成功")
                finished = true
            } else {
                result.challenge?.let(accountStore::savePendingChallenge)
                _accountUiState.value = _accountUiState.value.copy(isLoading = false, pendingChallenge = result.challenge)
                accountNotice("需要邮箱验证码完成新设备登录")
            }
        }.onFailure { error ->
            _accountUiState.value = _accountUiState.value.copy(isLoading = false)
            accountNotice(error.message ?: "登录失败")
        }
        onFinished(finished)
    }
