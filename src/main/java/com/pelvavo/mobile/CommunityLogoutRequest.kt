/*
 * Logs out through the service client, passing the given token and the stored refresh token.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.StoredAccountSession

fun AppViewModel.communityLogoutRequest(token: String, stored: StoredAccountSession) {
        serviceClient.communityLogout(token, stored.refreshToken)
    }
