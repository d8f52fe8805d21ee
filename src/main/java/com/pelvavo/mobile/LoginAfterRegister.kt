/*
 * Logs in through the view model's service client; the private class is reached only through the
 * loginAfterRegister function below.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CalneViaLoginResult

private class LoginAfterRegister(
    private val viewModel: AppViewModel,
    private val username: String,
    private val password: String
) {
    /**
     * Whitespace is trimmed from the username, but the password is sent exactly as given.
     */
    suspend operator fun invoke(): CalneViaLoginResult = viewModel.serviceClient.login(username.trim(), password)
}

internal suspend fun loginAfterRegister(viewModel: AppViewModel, username: String, password: String): CalneViaLoginResult =
    LoginAfterRegister(viewModel, username, password)()
