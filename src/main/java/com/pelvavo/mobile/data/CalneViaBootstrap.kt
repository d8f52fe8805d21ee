/*
 * Groups an optional release, a list of announcements and support details; the release may be
 * null.
 */
package com.pelvavo.mobile.data

data class CalneViaBootstrap(
    val release: CalneViaRelease?,
    val announcements: List<CalneViaAnnouncement>,
    val support: CalneViaSupport
)
