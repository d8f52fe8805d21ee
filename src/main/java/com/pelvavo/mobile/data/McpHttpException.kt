/*
 * IOException that carries an HTTP status code along with its message.
 */
package com.pelvavo.mobile.data

import java.io.IOException

internal class McpHttpException(val statusCode: Int, message: String) : IOException(message)
