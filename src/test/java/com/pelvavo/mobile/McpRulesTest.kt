/*
 * Unit checks of the MCP client layer under Robolectric. McpServerStore saves and loads through
 * SharedPreferences with the keystore registered. LocalMcpServerCodec decodes its own JSON with
 * clamping and defaults, and McpJsonRpc parses reply bodies. StreamableHttpTransport and McpClient
 * run against the stub MCP server. The last test starts and resets StubServers itself and then
 * turns on SSE replies and a bearer token in that order, so its steps depend on their sequence.
 */
package com.pelvavo.mobile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvavo.mobile.data.LocalMcpServerCodec
import com.pelvavo.mobile.data.LocalMcpServerConfig
import com.pelvavo.mobile.data.McpClient
import com.pelvavo.mobile.data.McpHttpException
import com.pelvavo.mobile.data.McpJsonRpc
import com.pelvavo.mobile.data.McpRpcException
import com.pelvavo.mobile.data.McpServerConfig
import com.pelvavo.mobile.data.McpServerStore
import com.pelvavo.mobile.data.McpTransport
import com.pelvavo.mobile.data.StreamableHttpTransport
import com.pelvavo.stubs.AndroidKeyStoreStandIn
import com.pelvavo.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The MCP server store, the local server codec, the JSON-RPC body parser and the Streamable HTTP envelope branches. */
@RunWith(RobolectricTestRunner::class)
class McpRulesTest {
    @Test
    fun serverStoreNormalizesOnTheWayAndReadsBadInputAsNoServers() {
        // The keystore is registered before the store is built and used.
        AndroidKeyStoreStandIn.register()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = McpServerStore(context)
        // Saving trims the id, endpoint, token and header names and values, and it drops the
        // header with a blank name. It trims the name and then cuts it to 64 characters. It maps
        // the transport text HTTP+SSE to SSE.
        store.save(listOf(McpServerConfig(
            id = " s1 ", name = "  " + "n".repeat(70), endpoint = " http://h/mcp ", transport = " HTTP+SSE ",
            bearerToken = " t ", headers = mapOf(" X-A " to " 1 ", "  " to "dropped"), enabled = false,
        )))
        assertEquals(listOf(McpServerConfig("s1", "n".repeat(64), "http://h/mcp", McpTransport.SSE, "t", mapOf("X-A" to "1"), false)), store.load())

        // The store reads an unreadable value as no servers.
        context.getSharedPreferences("mcp_server_config", Context.MODE_PRIVATE).edit().putString("servers", "v1:broken").commit()
        assertEquals(emptyList<McpServerConfig>(), store.load())
    }

    @Test
    fun localServerCodecClampsThePortAndRenewsABlankToken() {
        // A port of 70000 comes back as 65535, and a blank token is replaced by 48 lower-case hex
        // characters.
        val clamped = LocalMcpServerCodec.decode(LocalMcpServerCodec.encode(LocalMcpServerConfig(port = 70_000, bearerToken = "  ")))
        assertEquals(65_535, clamped.port)
        assertTrue(clamped.bearerToken.matches(Regex("[0-9a-f]{48}")))
        // Port 0 is raised to 1, and the token is trimmed.
        assertEquals(LocalMcpServerConfig(1, "abc"), LocalMcpServerCodec.decode("""{"port":0,"bearerToken":" abc "}"""))
        // An empty object gets port 8787 and a generated token.
        val empty = LocalMcpServerCodec.decode("{}")
        assertEquals(8787, empty.port)
        assertTrue(empty.bearerToken.isNotBlank())
    }

    @Test
    fun jsonRpcBodiesAreParsedAsJsonArraysOrEventStreams() {
        // A blank body gives no messages. In a JSON array only object elements count, so [1,
        // {"id":1}, "x"] yields one message.
        assertEquals(emptyList<JSONObject>(), McpJsonRpc.parseMessages("  "))
        assertEquals(1, McpJsonRpc.parseMessages("""[1, {"id":1}, "x"]""").size)
        assertThrows(JSONException::class.java) { McpJsonRpc.parseMessages("{broken") }
        // The stream mixes CRLF and LF line endings. It splits one JSON object over two data
        // lines, which are joined, and has a non-JSON event, which is skipped. The result is ids 1
        // and 2.
        val stream = "event: message\r\ndata: {\"id\":1,\r\ndata: \"result\":{}}\r\n\r\ndata: not json\n\ndata: {\"id\":\"2\"}"
        val messages = McpJsonRpc.parseMessages(stream)
        assertEquals(listOf("1", "2"), messages.map { it.get("id").toString() })
        // findMessage matches the id whether it is given as a number or a string. With no match,
        // as for 9, it returns the last message, and an empty body gives null.
        assertEquals("2", McpJsonRpc.findMessage(stream, 2)!!.get("id").toString())
        assertEquals("1", McpJsonRpc.findMessage(stream, "1")!!.get("id").toString())
        assertEquals("2", McpJsonRpc.findMessage(stream, 9)!!.get("id").toString())
        assertNull(McpJsonRpc.findMessage("", 1))
        assertEquals("denied", McpJsonRpc.errorMessage("""{"error":{"message":"denied"}}""", "fallback"))
        // A blank error message in the body gives the fallback text.
        assertEquals("fallback", McpJsonRpc.errorMessage("""{"error":{"message":" "}}""", "fallback"))
    }

    @Test
    fun streamableHttpEnvelopesAndErrors() {
        StubServers.start()
        StubServers.reset()
        val transport = StreamableHttpTransport(McpServerConfig(endpoint = StubServers.mcp.url))
        // A notification has no id, so the server answers 202 and no message is returned.
        val notification = transport.post(JSONObject().put("jsonrpc", "2.0").put("method", "notifications/initialized"), null, null)
        assertEquals(202, notification.httpStatus)
        assertNull(notification.message)

        // An SSE reply is read up to the event answering the request id; initialize hands out a session.
        StubServers.mcp.sseReplies = true
        val initialized = transport.post(JSONObject().put("jsonrpc", "2.0").put("id", 7).put("method", "initialize"), null, null)
        assertEquals(7, initialized.message!!.getInt("id"))
        assertNotNull(initialized.sessionId)

        // From here on every request needs the token. Without it the transport throws with the
        // HTTP status and the server's text.
        StubServers.mcp.bearerToken = "secret"
        val unauthorized = assertThrows(McpHttpException::class.java) {
            transport.post(JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", "ping"), null, null)
        }
        assertEquals(401, unauthorized.statusCode)
        assertEquals("Bearer token required", unauthorized.message)

        // A JSON-RPC error becomes McpRpcException; a non-HTTP address is refused before connecting.
        val server = McpServerConfig(endpoint = StubServers.mcp.url, bearerToken = "secret")
        // With the token, McpClient gets through. The JSON-RPC error for an unknown tool keeps its
        // code, -32602, and its message.
        val unknown = assertThrows(McpRpcException::class.java) { runBlocking { McpClient().callTool(server, "nope", JSONObject()) } }
        assertEquals(-32602, unknown.code)
        assertEquals("Unknown tool: nope", unknown.message)
        val refused = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { McpClient().test(McpServerConfig(endpoint = "ftp://h/mcp")) }
        }
        assertEquals("MCP 服务地址需要使用 HTTP 或 HTTPS", refused.message)
    }
}
