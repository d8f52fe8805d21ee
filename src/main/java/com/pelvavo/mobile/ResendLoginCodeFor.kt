/*
 * Asks the service to resend the login code for a pending challenge.
 */
package com.pelvavo.mobile

suspend fun AppViewModel.resendLoginCodeFor(challengeId: String) {
    serviceClient.resendLoginCode(challengeId)
}
