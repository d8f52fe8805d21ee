/*
 * Reports a named event with the session id, a fixed version string and the device model.
 */
package com.pelvavo.mobile

import android.os.Build

internal fun AppViewModel.trackEventAction(eventName: String) {
    serviceClient.trackEvent(
        "",
        eventName,
        analyticsSessionId,
        "2.0 (200)",
        "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
    )
}
