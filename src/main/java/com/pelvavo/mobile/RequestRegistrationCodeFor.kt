/*
 * Asks the service to send a registration code to the trimmed email.
 */
package com.pelvavo.mobile

suspend fun AppViewModel.requestRegistrationCodeFor(email: String) {
    serviceClient.sendRegistrationCode(email.trim())
}
