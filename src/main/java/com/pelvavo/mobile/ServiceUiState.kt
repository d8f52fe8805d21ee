/*
 * Holds the service screen's loading flag, announcements and support info; the defaults give an
 * empty, idle state.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CalneViaAnnouncement
import com.pelvavo.mobile.data.CalneViaSupport

data class ServiceUiState(
    val isLoading: Boolean = false,
    val announcements: List<CalneViaAnnouncement> = emptyList(),
    val support: CalneViaSupport = CalneViaSupport()
)
