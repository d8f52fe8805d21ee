/*
 * Immutable account record whose username and avatarUrl default to empty strings when they are
 * omitted.
 */
package com.pelvavo.mobile.data

data class CalneViaAccount(
    val id: Long,
    val email: String,
    val displayName: String,
    val createdAt: String,
    val username: String = "",
    val avatarUrl: String = ""
)
