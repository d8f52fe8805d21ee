/*
 * Runs a small HTTP/1.1 server that answers MCP JSON-RPC messages, listing tools from the supplied
 * provider and running them through the supplied executor. start binds a socket and launches a
 * daemon accept thread, which hands each connection to a cached pool of daemon threads; each
 * connection is read once by readRequest, routed by handleRequest, answered once and closed. The
 * running flag, request counter, session set, socket, pool and config are set up in start and torn
 * down in stop under one lock, while request threads read them without it. Status snapshots go to
 * onStatusChanged after start, stop, each dispatched JSON-RPC message and each reported error.
 */
package com.pelvavo.mobile.data

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * tools is called again for every health check, listing, call lookup and status build, so its
 * answer can change while the server runs. toolExecutor is a suspend function that callTool runs
 * with runBlocking on a pool thread.
 */
internal class CalneViaMcpServer(
    private val tools: () -> JSONArray,
    private val toolExecutor: suspend (String, JSONObject) -> CodexHostToolResult,
    private val onStatusChanged: (LocalMcpServerStatus) -> Unit = {}
) : Closeable {

    // Gates the accept loop and makes start and stop no-ops when repeated.
    private val running = AtomicBoolean(false)
    // Counts JSON-RPC messages that pass auth, parsing and the session check, and is reset to zero
    // on each start.
    private val requests = AtomicLong(0L)
    // Holds the session ids issued by initialize. It is a concurrent set because pool threads add
    // to it and read it at the same time. It is cleared on start and stop, so an id from an
    // earlier run gets "session expired".
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    // Guards only start and stop. Request threads rely on the volatile fields instead.
    private val lock = Any()

    @Volatile
    private var socket: ServerSocket? = null

    @Volatile
    private var clients: ExecutorService? = null

    @Volatile
    private var acceptThread: Thread? = null

    // Holds the port actually bound, which can differ from the requested one, and the token that
    // authorized checks.
    @Volatile
    private var config: LocalMcpServerConfig = LocalMcpServerConfig()

    @Volatile
    private var status: LocalMcpServerStatus = LocalMcpServerStatus()

    fun start(
        requested: LocalMcpServerConfig
    ): LocalMcpServerStatus = synchronized(lock) {
        if (running.get()) {
            return status
        }

        val normalized = requested.normalized()
        val server = bindAvailableServer(normalized.port)
        // For example, if 8080 is requested but busy and 8081 is free, config.port becomes 8081,
        // and every URL in the status uses 8081.
        config = normalized.copy(port = server.localPort)
        socket = server
        requests.set(0L)
        sessions.clear()

        clients = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "calnevia-mcp-client").apply { isDaemon = true }
        }

        // running must be true before the accept thread starts, or acceptLoop's while check would
        // exit at once.
        running.set(true)
        status = buildStatus(true)
        onStatusChanged(status)

        acceptThread = Thread(
            ::acceptLoop,
            "calnevia-mcp-server"
        ).apply {
            isDaemon = true
            start()
        }

        status
    }

    fun stop() {
        synchronized(lock) {
            // getAndSet makes a second stop a no-op. It also clears the flag before the socket
            // closes, so acceptLoop treats the resulting SocketException as shutdown rather than
            // as an error.
            if (!running.getAndSet(false)) {
                return
            }

            // Closing the listener unblocks accept() on the accept thread, and shutdownNow
            // interrupts busy pool workers.
            runCatching { socket?.close() }
            clients?.shutdownNow()
            socket = null
            clients = null
            acceptThread = null
            sessions.clear()
            status = buildStatus(false)
            onStatusChanged(status)
        }
    }

    override fun close() {
        stop()
    }

    // Tries the preferred port and the next few ports, then lets the system pick one.
    private fun bindAvailableServer(preferredPort: Int): ServerSocket {
        var lastError: Throwable? = null
        // For example, a preferred port of 8080 gives 8080 through 8100, which is 21 tries. A
        // preferred port of 65530 gives only 65530 through 65535, because numbers above 65535 are
        // dropped.
        val candidates = buildList {
            add(preferredPort)
            repeat(PORT_FALLBACK_ATTEMPTS) { offset ->
                val next = preferredPort + offset + 1
                if (next <= 65_535) add(next)
            }
        }

        for (port in candidates) {
            // Each attempt uses a new socket, and a socket that fails to bind is closed before the
            // next port is tried.
            val candidate = ServerSocket()
            try {
                candidate.reuseAddress = true
                // Binds the wildcard address so that LAN clients as well as loopback can connect,
                // with a backlog of 32 pending connections.
                candidate.bind(
                    InetSocketAddress(
                        InetAddress.getByName("0.0.0.0"),
                        port
                    ),
                    32
                )
                return candidate
            } catch (error: Throwable) {
                lastError = error
                runCatching { candidate.close() }
            }
        }

        // Port 0 asks the system for any free port. If even that fails, the last candidate's error
        // is rethrown in preference to this one.
        val random = ServerSocket()
        try {
            random.reuseAddress = true
            random.bind(InetSocketAddress(InetAddress.getByName("0.0.0.0"), 0), 32)
            return random
        } catch (error: Throwable) {
            runCatching { random.close() }
            throw lastError ?: error
        }
    }

    private fun acceptLoop() {
        while (running.get()) {
            // Reads the volatile socket on each pass, and stop setting it to null ends the loop.
            val listener = socket ?: return
            val client = try {
                listener.accept()
            } catch (error: SocketException) {
                if (running.get()) {
                    publishError(error)
                }
                return
            } catch (error: Throwable) {
                publishError(error)
                continue
            }
            // If stop has already cleared the pool, execute is skipped through the null and the
            // accepted connection is closed.
            clients?.execute {
                handleClient(client)
            } ?: runCatching { client.close() }
        }
    }

    private fun handleClient(client: Socket) {
        // use closes the connection after one reply, which matches the Connection: close header
        // sent on every response. Reads time out after CLIENT_TIMEOUT_MILLIS.
        client.use { connection ->
            connection.soTimeout = CLIENT_TIMEOUT_MILLIS
            // Any failure while reading, routing or running a tool becomes an HTTP 500 with a
            // JSON-RPC -32603 error and a null id. The message is the exception's own message or a
            // fixed fallback. That write is itself guarded, because the connection may already be
            // broken.
            runCatching {
                handleRequest(connection, readRequest(connection.getInputStream()))
            }.onFailure { error ->
                runCatching {
                    writeJson(
                        connection,
                        500,
                        rpcError(
                            JSONObject.NULL,
                            -32603,
                            error.message ?: "MCP 服务内部错误"
                        )
                    )
                }
                publishError(error)
            }
        }
    }

    private fun handleRequest(client: Socket, request: HttpRequest) {
        // The query string is ignored for routing, so "/mcp?x=1" is handled as "/mcp".
        val path = request.target.substringBefore('?')

        // OPTIONS gets 204 plus the CORS headers on any path and with no auth, which answers
        // browser preflight requests.
        if (request.method == "OPTIONS") {
            writeResponse(client, 204, ByteArray(0), "text/plain")
            return
        }

        // The health check needs no token and reports how many tools the provider currently lists.
        if (request.method == "GET" && path == HEALTH_PATH) {
            writeJson(
                client,
                200,
                JSONObject()
                    .put("status", "ok")
                    .put("name", SERVER_NAME)
                    .put("version", SERVER_VERSION)
                    .put("tools", tools().length())
            )
            return
        }

        // A GET on the MCP path only describes the endpoint, and it needs no token.
        if (request.method == "GET" && path == MCP_PATH) {
            writeJson(
                client,
                200,
                JSONObject()
                    .put("name", SERVER_NAME)
                    .put("version", SERVER_VERSION)
                    .put("status", if (running.get()) "ok" else "stopped")
                    .put("endpoint", MCP_PATH)
                    .put("methods", JSONArray().put("GET").put("POST").put("OPTIONS"))
                    .put("protocol", "MCP Streamable HTTP")
                    .put("authentication", "Authorization: Bearer <token> required for POST")
                    .put("tools", tools().length()),
                mapOf("Allow" to "GET, POST, OPTIONS")
            )
            return
        }

        if (path != MCP_PATH) {
            writeJson(client, 404, JSONObject().put("error", "Not found"))
            return
        }

        if (request.method != "POST") {
            writeJson(
                client,
                405,
                JSONObject().put("error", "Method not allowed; use POST for MCP JSON-RPC"),
                mapOf("Allow" to "GET, POST, OPTIONS")
            )
            return
        }

        // The token is checked only here, so only POST to the MCP path requires it.
        if (!authorized(request.headers["authorization"])) {
            writeJson(
                client,
                401,
                JSONObject().put("error", "Bearer token required"),
                mapOf("WWW-Authenticate" to "Bearer")
            )
            return
        }

        // A body that is not a single JSON object gets HTTP 200 with -32700 and a null id. A JSON
        // array batch also lands here.
        val message = try {
            JSONObject(String(request.body, Charsets.UTF_8))
        } catch (_: JSONException) {
            writeJson(client, 200, rpcError(JSONObject.NULL, -32700, "Parse error"))
            return
        }

        // A message with no id, such as a notification, is answered with a JSON null id.
        val id = message.opt("id") ?: JSONObject.NULL
        val method = message.optString("method")
        if (method.isBlank()) {
            writeJson(client, 200, rpcError(id, -32600, "Invalid request"))
            return
        }

        // An absent or blank header skips the check. Only a non-blank id that this run did not
        // issue is rejected. initialize is always let through, so a client can get a fresh session
        // after a restart.
        val requestedSession = request.headers["mcp-session-id"].orEmpty().trim()
        if (
            method != "initialize" &&
            requestedSession.isNotBlank() &&
            !sessions.contains(requestedSession)
        ) {
            writeJson(client, 404, rpcError(id, -32001, "MCP session expired"))
            return
        }

        requests.incrementAndGet()
        // Both notification types get an empty 202, and any other unlisted method gets -32601.
        when (method) {
            "initialize" -> initialize(client, message, id)
            "notifications/initialized" -> writeResponse(client, 202, ByteArray(0), "application/json")
            "ping" -> writeJson(client, 200, rpcResult(id, JSONObject()))
            "tools/list" -> writeJson(
                client,
                200,
                rpcResult(id, JSONObject().put("tools", tools()))
            )
            "tools/call" -> callTool(client, message, id)
            "notifications/cancelled" -> writeResponse(client, 202, ByteArray(0), "application/json")
            else -> writeJson(
                client,
                200,
                rpcError(id, -32601, "Method not found: $method")
            )
        }

        // The status is rebuilt after every dispatched message so the new request count shows.
        // Because lastError defaults to null, this also clears any error that publishError set
        // earlier.
        status = buildStatus(true)
        onStatusChanged(status)
    }

    // Echoes the client's trimmed protocolVersion, or the constant when it is absent or blank.
    // Every call issues a new random session id, which stays valid until stop or the next start.
    private fun initialize(client: Socket, message: JSONObject, id: Any) {
        val requestedProtocol = message
            .optJSONObject("params")
            ?.optString("protocolVersion")
            ?.trim()
            .orEmpty()
            .ifBlank { MCP_PROTOCOL_VERSION }

        val session = UUID.randomUUID().toString()
        sessions.add(session)

        val result = JSONObject()
            .put("protocolVersion", requestedProtocol)
            .put(
                "capabilities",
                JSONObject().put("tools", JSONObject().put("listChanged", false))
            )
            .put(
                "serverInfo",
                JSONObject()
                    .put("name", SERVER_NAME)
                    .put("version", SERVER_VERSION)
            )
            .put(
                "instructions",
                "CalneVia Studio project, file, extension, run and build tools."
            )

        writeJson(
            client,
            200,
            rpcResult(id, result),
            mapOf("Mcp-Session-Id" to session)
        )
    }

    // The name must match the "name" field of some entry in the current tools list, or the reply
    // is -32602. Missing arguments become an empty object. runBlocking holds this pool thread
    // until the executor returns. An exception from the executor reaches handleClient as a 500.
    // The result becomes one text content item, with isError set to the inverse of success.
    private fun callTool(client: Socket, message: JSONObject, id: Any) {
        val params = message.optJSONObject("params") ?: JSONObject()
        val toolName = params.optString("name").trim()
        val availableTools = tools()
        val known = (0 until availableTools.length()).any { index ->
            availableTools.optJSONObject(index)?.optString("name") == toolName
        }

        if (!known) {
            writeJson(client, 200, rpcError(id, -32602, "Unknown tool: $toolName"))
            return
        }

        val result = runBlocking {
            toolExecutor(toolName, params.optJSONObject("arguments") ?: JSONObject())
        }
        val payload = JSONObject()
            .put(
                "content",
                JSONArray().put(
                    JSONObject()
                        .put("type", "text")
                        .put("text", result.text)
                )
            )
            .put("isError", !result.success)
        writeJson(client, 200, rpcResult(id, payload))
    }

    private fun authorized(header: String?): Boolean {
        val value = header.orEmpty().trim()
        // The scheme is matched without regard to case, so "bearer abc" is accepted, and
        // substring(7) drops the seven-character scheme and space. A header of "Bearer" followed
        // only by spaces trims to "Bearer", which fails this check.
        if (!value.startsWith("Bearer ", ignoreCase = true)) return false

        val expected = config.bearerToken.toByteArray(Charsets.UTF_8)
        val actual = value.substring(7).trim().toByteArray(Charsets.UTF_8)
        // Constant-time comparison of the token bytes.
        return actual.isNotEmpty() && MessageDigest.isEqual(expected, actual)
    }

    // When stopped, both URL fields are empty. When running, there is one loopback URL and one LAN
    // URL per address. toolCount falls back to 0 if the provider throws.
    private fun buildStatus(isRunning: Boolean, lastError: String? = null): LocalMcpServerStatus {
        val port = config.port
        return LocalMcpServerStatus(
            running = isRunning,
            port = port,
            localUrl = if (isRunning) "http://127.0.0.1:$port$MCP_PATH" else "",
            lanUrls = if (isRunning) {
                localIpv4Addresses().map { address ->
                    "http://$address:$port$MCP_PATH"
                }
            } else {
                emptyList()
            },
            requestCount = requests.get(),
            toolCount = runCatching { tools().length() }.getOrDefault(0),
            error = lastError
        )
    }

    // Keeps the current running flag and records the error's message, or its class name when the
    // message is null.
    private fun publishError(error: Throwable) {
        status = buildStatus(
            isRunning = running.get(),
            lastError = error.message ?: error.javaClass.simpleName
        )
        onStatusChanged(status)
    }

    // Private-range addresses are listed first.
    private fun localIpv4Addresses(): List<String> = runCatching {
        NetworkInterface.getNetworkInterfaces()
            ?.let { Collections.list(it) }
            .orEmpty()
            .filter { networkInterface -> networkInterface.isUp && !networkInterface.isLoopback }
            .flatMap { networkInterface -> Collections.list(networkInterface.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .filter { address ->
                !address.isLoopbackAddress && !address.isLinkLocalAddress
            }
            .mapNotNull { address -> address.hostAddress }
            .distinct()
            .sortedWith(
                compareBy<String> { address ->
                    !address.startsWith("192.168.") &&
                        !address.startsWith("10.") &&
                        !address.startsWith("172.")
                }.thenBy { address -> address }
            )
    }.getOrDefault(emptyList())

    private fun readRequest(input: InputStream): HttpRequest {
        val requestLine = readLine(input, MAX_HEADER_BYTES)
            ?: error("Empty HTTP request")
        // Only the method and target are used, and whatever follows them on the request line is
        // ignored.
        val requestParts = requestLine.split(' ')
        require(requestParts.size >= 2) { "Malformed HTTP request line" }

        val headers = linkedMapOf<String, String>()
        // One byte budget covers the request line and every header line. Each header line also
        // spends two bytes for its line ending.
        var consumed = requestLine.length
        while (true) {
            // The remaining budget shrinks with each line, and once it reaches zero readLine's
            // require throws.
            val line = readLine(input, MAX_HEADER_BYTES - consumed)
                ?: error("Unexpected end of headers")
            consumed += line.length + 2
            if (line.isEmpty()) break
            val separator = line.indexOf(':')
            // Lines with no colon, or with a colon in first place, are skipped. Names are
            // lowercased, and a repeated header keeps its last value.
            if (separator > 0) {
                headers[line.substring(0, separator).trim().lowercase()] =
                    line.substring(separator + 1).trim()
            }
        }

        // A missing or non-numeric Content-Length means an empty body. A negative value such as
        // "-5" fails the range check.
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        require(contentLength in 0..MAX_BODY_BYTES) {
            "HTTP request body is too large"
        }

        val body = ByteArray(contentLength)
        var offset = 0
        // read may return fewer bytes than asked for, so the loop continues until the whole body
        // has arrived.
        while (offset < contentLength) {
            val read = input.read(body, offset, contentLength - offset)
            if (read < 0) error("Unexpected end of HTTP body")
            offset += read
        }

        return HttpRequest(
            method = requestParts[0].uppercase(),
            target = requestParts[1],
            headers = headers,
            body = body
        )
    }

    // Reads one byte at a time so that no body bytes are consumed past the header block. A CR is
    // dropped anywhere in the line, and an LF ends the line. End of stream with nothing read
    // returns null.
    private fun readLine(input: InputStream, limit: Int): String? {
        require(limit > 0) { "HTTP headers are too large" }
        val output = ByteArrayOutputStream()
        while (output.size() < limit) {
            val value = input.read()
            if (value < 0) {
                return if (output.size() == 0) {
                    null
                } else {
                    output.toString(Charsets.US_ASCII.name())
                }
            }
            if (value == '\n'.code) break
            if (value != '\r'.code) output.write(value)
        }
        // A line that fills the limit without an LF throws. For example, with a limit of 5, the
        // input "abcde" stops the loop at size 5 and fails here.
        require(output.size() < limit) { "HTTP headers are too large" }
        return output.toString(Charsets.US_ASCII.name())
    }

    private fun writeJson(
        client: Socket,
        status: Int,
        body: JSONObject,
        headers: Map<String, String> = emptyMap()
    ) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        writeResponse(client, status, bytes, "application/json; charset=utf-8", headers)
    }

    private fun writeResponse(
        client: Socket,
        status: Int,
        body: ByteArray,
        contentType: String,
        extraHeaders: Map<String, String> = emptyMap()
    ) {
        // 500 is the only status these callers send that falls to the default.
        val reason = when (status) {
            200 -> "OK"
            202 -> "Accepted"
            204 -> "No Content"
            401 -> "Unauthorized"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            else -> "Internal Server Error"
        }

        val response = buildString {
            append("HTTP/1.1 $status $reason\r\n")
            append("Content-Type: $contentType\r\n")
            // Uses the byte count rather than the character count, so UTF-8 bodies are framed
            // correctly.
            append("Content-Length: ${body.size}\r\n")
            append("Connection: close\r\n")
            append("Access-Control-Allow-Origin: *\r\n")
            append("Access-Control-Allow-Methods: POST, GET, OPTIONS\r\n")
            append("Access-Control-Allow-Headers: Authorization, Content-Type, Mcp-Session-Id, MCP-Protocol-Version\r\n")
            // Exposing the session header lets browser clients read the id that initialize
            // returns.
            append("Access-Control-Expose-Headers: Mcp-Session-Id\r\n")
            extraHeaders.forEach { (name, value) -> append("$name: $value\r\n") }
            append("\r\n")
        }.toByteArray(Charsets.US_ASCII)

        // Closing a socket's output stream also closes the socket, so each connection carries
        // exactly one response.
        client.getOutputStream().use { output ->
            output.write(response)
            output.write(body)
            output.flush()
        }
    }

    private fun rpcResult(id: Any, result: JSONObject): JSONObject = JSONObject()
        .put("jsonrpc", "2.0")
        .put("id", id)
        .put("result", result)

    private fun rpcError(id: Any, code: Int, message: String): JSONObject = JSONObject()
        .put("jsonrpc", "2.0")
        .put("id", id)
        .put(
            "error",
            JSONObject()
                .put("code", code)
                .put("message", message)
        )

    // Header names are already lowercased by readRequest, so lookups use lowercase keys.
    private data class HttpRequest(
        val method: String,
        val target: String,
        val headers: Map<String, String>,
        val body: ByteArray
    )

    // The header budget is 65,536 bytes, the body cap is 2 MiB, and the read timeout is 300,000
    // ms, which is five minutes.
    private companion object {
        const val MCP_PROTOCOL_VERSION = "2025-06-18"
        const val SERVER_NAME = "calnevia-studio"
        const val SERVER_VERSION = "2.0"
        const val MCP_PATH = "/mcp"
        const val HEALTH_PATH = "/health"
        const val MAX_HEADER_BYTES = 64 * 1024
        const val MAX_BODY_BYTES = 2 * 1024 * 1024
        const val PORT_FALLBACK_ATTEMPTS = 20
        const val CLIENT_TIMEOUT_MILLIS = 300_000
    }
}
