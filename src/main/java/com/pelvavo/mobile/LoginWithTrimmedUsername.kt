/*
 * Only the username is trimmed before login; the password is sent unchanged.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CalneViaLoginResult

fun AppViewModel.loginWithTrimmedUsername(username: String, password: String): CalneViaLoginResult =
        serviceClient.login(username.trim(), password)
