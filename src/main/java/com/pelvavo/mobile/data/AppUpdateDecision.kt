/*
 * Holds whether an app update is available and whether it is mandatory.
 */
package com.pelvavo.mobile.data

data class AppUpdateDecision(
    val available: Boolean,
    val mandatory: Boolean
)
