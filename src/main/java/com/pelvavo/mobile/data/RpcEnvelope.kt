/*
 * Holds an optional JSON message and session id with an HTTP status.
 */
package com.pelvavo.mobile.data

import org.json.JSONObject

internal data class RpcEnvelope(
    val message: JSONObject?,
    val sessionId: String?,
    val httpStatus: Int,
)
