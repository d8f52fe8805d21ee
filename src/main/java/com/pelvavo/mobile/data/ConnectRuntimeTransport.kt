/*
 * Opens a runtime transport's connection by calling its connect method.
 */
package com.pelvavo.mobile.data

import com.pelvavo.mobile.data.CodexAppServerClient.RuntimeTransport

internal suspend fun RuntimeTransport.connectWarmSession() {
    connect()
}
