/*
 * Suspending callable that exchanges a stored session's refresh token for an auth session through
 * the view model's service client.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CalneViaAuthSession
import com.pelvavo.mobile.data.StoredAccountSession

internal class RefreshAccountToken(
    private val viewModel: AppViewModel,
    private val stored: StoredAccountSession
) {
    suspend operator fun invoke(): CalneViaAuthSession = viewModel.serviceClient.refresh(stored.refreshToken)
}
