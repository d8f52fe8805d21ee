/*
 * Announcement value carrying an action label and URL, plus a flag marking it as pinned.
 */
package com.pelvavo.mobile.data

data class CalneViaAnnouncement(
    val id: Long,
    val title: String,
    val content: String,
    val actionLabel: String,
    val actionUrl: String,
    val pinned: Boolean
)
