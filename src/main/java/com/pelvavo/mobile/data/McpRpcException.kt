package com.pelvavo.mobile.data

import java.io.IOException

/**
 * A JSON-RPC error returned by an MCP server (or a reply that carries no usable message).
 */
internal class McpRpcException(val code: Int, message: String) : IOException(message)
