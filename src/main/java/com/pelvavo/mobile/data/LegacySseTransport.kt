/*
 * Speaks JSON-RPC to an MCP server over the SSE transport: one long-lived GET stream carries
 * server events, while each outgoing message is a separate POST. connect opens the stream, starts
 * a daemon reader thread and blocks until the server announces the POST endpoint through an
 * "endpoint" event. The reader thread parses events and queues JSON-RPC messages in incoming.
 * request posts a payload and then waits for the reply with the same id, sharing the queue and the
 * unclaimed map with other callers. close stops the stream and releases any waiting connect.
 */
package com.pelvavo.mobile.data

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Closeable
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.json.JSONObject

internal class LegacySseTransport(
    private val config: McpServerConfig
) : Closeable {

    /**
     * Released by the endpoint event, by close, or when the stream fails, each of which unblocks
     * connect.
     */
    private val endpointReady = CountDownLatch(1)
    /**
     * Filled only by the reader thread with messages from non-endpoint events and drained by
     * request.
     */
    private val incoming = LinkedBlockingQueue<JSONObject>()

    // Replies taken off the queue by one waiting request but meant for another, keyed by id.
    private val unclaimed = ConcurrentHashMap<String, JSONObject>()

    @Volatile
    private var connection: HttpURLConnection? = null

    @Volatile
    private var readerThread: Thread? = null

    @Volatile
    private var messageEndpoint: URL? = null

    @Volatile
    private var closed = false

    fun connect() {
        // Once an endpoint has been received, the stream is taken as open and nothing is redone.
        if (messageEndpoint != null) {
            return
        }

        val opened = URL(config.endpoint.validateEndpoint())
            .openConnection() as HttpURLConnection
        opened.requestMethod = "GET"
        opened.connectTimeout = 15_000
        // Zero means no read timeout, since the event stream stays open between events.
        opened.readTimeout = 0
        opened.setRequestProperty("Accept", "text/event-stream")
        opened.applyHeaders(config)

        val statusCode = opened.responseCode
        if (statusCode !in 200..299) {
            val body = opened.readBody(statusCode)
            opened.disconnect()
            throw McpHttpException(statusCode, McpJsonRpc.errorMessage(body, "MCP SSE 服务返回 HTTP $statusCode"))
        }

        connection = opened
        val stream = opened.inputStream.bufferedReader(Charsets.UTF_8)
        // The reader thread owns the stream; connect only waits on the latch below.
        readerThread = Thread({ readEvents(stream) }, "calnevia-mcp-sse").apply {
            isDaemon = true
            start()
        }

        // Waits 15 s for the endpoint event. If the stream failed instead, the latch is already
        // released but messageEndpoint stays null, and postMessage later throws.
        if (!endpointReady.await(15_000, TimeUnit.MILLISECONDS)) {
            close()
            throw IOException("MCP SSE 服务未返回消息端点")
        }
    }

    fun request(payload: JSONObject): RpcEnvelope {
        connect()
        val responseText = postMessage(payload)
        // A reply may come straight back in the POST body; if one matching the id is found there,
        // the stream is not consulted.
        McpJsonRpc.findMessage(responseText, payload.opt("id"))?.let { message ->
            return RpcEnvelope(message, null, 200)
        }

        // Ids are compared as strings, so a numeric id 7 matches a reply carrying 7 or "7"; a
        // payload without an id can't be awaited here.
        val id = payload.opt("id")?.toString()
            ?: throw McpRpcException(-1, "MCP SSE 请求缺少 id")

        // Replies meant for other requests go to unclaimed at once; messages without an id are
        // put back on the queue afterwards.
        val deferred = mutableListOf<JSONObject>()
        // Overall budget of 120 s, in nanoseconds.
        val deadline = System.nanoTime() + 120_000_000_000L
        try {
            while (System.nanoTime() < deadline) {
                unclaimed.remove(id)?.let { return RpcEnvelope(it, null, 200) }
                val remaining = deadline - System.nanoTime()
                // Each wait is capped at 500 ms so replies that another caller moved into
                // unclaimed are picked up soon, and floored at 1 ns so the timeout is never zero
                // or negative.
                val message = incoming.poll(
                    remaining.coerceAtLeast(1L).coerceAtMost(500_000_000L),
                    TimeUnit.NANOSECONDS
                ) ?: continue
                val messageId = message.opt("id")?.toString()
                if (messageId == id) {
                    return RpcEnvelope(message, null, 200)
                }
                if (messageId == null) deferred += message else unclaimed[messageId] = message
            }
            throw IOException("MCP SSE 响应超时")
        } finally {
            // Runs on return and on timeout, so messages without an id stay on the queue.
            deferred.forEach(incoming::offer)
        }
    }

    /**
     * Notifications get no reply, so only the POST is sent and its body is dropped.
     */
    fun notify(payload: JSONObject) {
        connect()
        postMessage(payload)
    }

    override fun close() {
        // Set first so the reader thread ignores remaining lines and does not treat the disconnect
        // error as a stream failure.
        closed = true
        // Unblocks a connect still waiting for the endpoint.
        endpointReady.countDown()
        connection?.disconnect()
        readerThread?.interrupt()
        connection = null
        readerThread = null
        messageEndpoint = null
    }

    private fun postMessage(payload: JSONObject): String {
        // Needs a prior successful connect, which request and notify both call first.
        val endpoint = messageEndpoint ?: throw IOException("MCP SSE 消息端点尚未建立")
        val opened = endpoint.openConnection() as HttpURLConnection
        opened.requestMethod = "POST"
        opened.doOutput = true
        opened.connectTimeout = 15_000
        // The reply may arrive in this POST body, so up to 120 s is allowed, matching request's
        // wait.
        opened.readTimeout = 120_000
        opened.setRequestProperty("Accept", "application/json, text/event-stream")
        opened.setRequestProperty("Content-Type", "application/json")
        opened.applyHeaders(config)

        return try {
            // Closing the writer flushes and finishes the request body before the status is read.
            BufferedWriter(
                OutputStreamWriter(opened.outputStream, Charsets.UTF_8),
                DEFAULT_BUFFER_SIZE
            ).use { writer ->
                writer.write(payload.toString())
            }
            val statusCode = opened.responseCode
            val body = opened.readBody(statusCode)
            if (statusCode !in 200..299) {
                throw McpHttpException(statusCode, McpJsonRpc.errorMessage(body, "MCP SSE 消息发送失败：HTTP $statusCode"))
            }
            body
        } finally {
            // Each POST uses its own connection, closed on success and on error alike.
            opened.disconnect()
        }
    }

    private fun readEvents(reader: BufferedReader) {
        var eventName = ""
        val data = StringBuilder()

        // Handles one complete SSE event: an "endpoint" event sets the message URL, anything else is a JSON-RPC message.
        fun flushEvent() {
            // Dispatches the event collected so far and resets state; an event with empty data is
            // dropped, and its name is cleared so it does not carry into the next event.
            val text = data.toString().trim()
            if (text.isBlank()) {
                eventName = ""
                data.clear()
                return
            }

            when {
                eventName.equals("endpoint", ignoreCase = true) -> {
                    messageEndpoint = runCatching { URL(URL(config.endpoint), text) }.getOrNull()
                    if (messageEndpoint != null) {
                        endpointReady.countDown()
                    }
                }

                else -> McpJsonRpc.findMessage(text, null)?.let(incoming::offer)
            }

            eventName = ""
            data.clear()
        }

        try {
            reader.useLines { lines ->
                lines.forEach { line ->
                    if (closed) return@forEach
                    when {
                        // Other field lines, such as id: or comment lines starting with a colon,
                        // match no branch and are ignored.
                        line.startsWith("event:") -> eventName = line.substringAfter(':').trim()
                        line.startsWith("data:") -> {
                            // Multiple data lines are joined with newlines, and each value is
                            // fully trimmed rather than losing only one leading space.
                            if (data.isNotEmpty()) {
                                data.append('\n')
                            }
                            data.append(line.substringAfter(':').trim())
                        }

                        line.isBlank() -> {
                            // A blank line ends the event.
                            flushEvent()
                        }
                    }
                }
            }
            // Flushes a final event when the stream ended without a blank line after it.
            flushEvent()
        } catch (_: Throwable) {
            // A read failure while still open releases connect instead of leaving it to wait out
            // its timeout.
            if (!closed) {
                endpointReady.countDown()
            }
        }
    }
}
