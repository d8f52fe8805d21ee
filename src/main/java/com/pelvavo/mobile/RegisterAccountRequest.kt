/*
 * Registers an account through the view model's service client; the private request class is built
 * and invoked only by createAccountAttempt, which passes every argument through unchanged.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CalneViaAccount

private class RegisterAccountRequest(
    private val viewModel: AppViewModel,
    private val username: String,
    private val email: String,
    private val password: String,
    private val code: String,
    private val captchaToken: String,
    private val captchaAnswer: Int
) {
    suspend operator fun invoke(): CalneViaAccount {
        // Only the username and email are trimmed; the password, code, captcha token and captcha
        // answer are passed untouched.
        return viewModel.serviceClient.register(
            username.trim(),
            email.trim(),
            password,
            code,
            captchaToken,
            captchaAnswer
        )
    }
}

internal suspend fun createAccountAttempt(
    viewModel: AppViewModel,
    username: String,
    email: String,
    password: String,
    code: String,
    captchaToken: String,
    captchaAnswer: Int,
): CalneViaAccount = RegisterAccountRequest(viewModel, username, email, password, code, captchaToken, captchaAnswer)()
