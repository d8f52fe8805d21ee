/*
 * Support links and the feedback switch, defaulting to empty strings and enabled.
 */
package com.pelvavo.mobile.data

data class CalneViaSupport(
    val groupName: String = "",
    val groupUrl: String = "",
    val donationUrl: String = "",
    val donationQrUrl: String = "",
    val feedbackEnabled: Boolean = true,
)
