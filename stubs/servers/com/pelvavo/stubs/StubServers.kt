// Stands in for the outside servers the app talks to, for tests and tries on this machine: the code's fixed
// hosts (mapped to the loopback by tools/stub-net.sh, served on ports 80 and 443 and told apart by the Host
// header) and one local port for the URLs a user types (AI provider base URL, MCP server URL).
package com.pelvavo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/** One request as the stand-in received it; header names are lower case. */
class RecordedRequest(
    val method: String,
    val host: String,
    val path: String,
    val query: String,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    val text: String get() = String(body, Charsets.UTF_8)
    fun json(): JSONObject = JSONObject(text)
    fun header(name: String): String? = headers[name.lowercase()]
    fun queryParam(name: String): String? = query.split('&').firstOrNull { it.substringBefore('=') == name }
        ?.substringAfter('=', "")?.let { java.net.URLDecoder.decode(it, "UTF-8") }
    override fun toString() = "$method $host$path"
}

/** One exchange handed to a stand-in, with the replies they use. */
class StubCall internal constructor(
    private val exchange: HttpExchange,
    val request: RecordedRequest,
    /** Host and path the call is for (those of the wrapped URL behind a gh-proxy.org route). */
    val host: String = request.host,
    val path: String = request.path,
) {
    val method: String get() = request.method
    fun header(name: String): String? = request.header(name)
    fun bearer(): String = header("Authorization").orEmpty().removePrefix("Bearer ").trim()

    fun json(status: Int, body: Any, headers: Map<String, String> = emptyMap()) =
        bytes(status, body.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8", headers)

    /** [midway], when given, runs after the first half of the body is sent (a test holds a download there). */
    fun bytes(status: Int, body: ByteArray, type: String, headers: Map<String, String> = emptyMap(), midway: (() -> Unit)? = null) {
        exchange.responseHeaders.add("Content-Type", type)
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty() && midway != null) {
            exchange.responseBody.apply { write(body, 0, body.size / 2); flush() }
            midway()
            exchange.responseBody.write(body, body.size / 2, body.size - body.size / 2)
        } else if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    fun empty(status: Int, headers: Map<String, String> = emptyMap()) {
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(status, -1)
    }

    /** 200 with a body sent in chunks as it is written (SSE). */
    fun stream(type: String, headers: Map<String, String> = emptyMap()): OutputStream {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.responseHeaders.add("Cache-Control", "no-cache")
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(200, 0)
        return exchange.responseBody
    }

    /** Serves [body] honouring a `Range: bytes=s-e | s- | -n` header: 206 + Content-Range, 416 past the end. */
    fun ranged(body: ByteArray, type: String, midway: (() -> Unit)? = null) {
        val total = body.size.toLong()
        val match = header("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
            ?: return bytes(200, body, type, mapOf("Accept-Ranges" to "bytes"), midway)
        val (first, last) = match.destructured
        val start = if (first.isEmpty()) (total - (last.toLongOrNull() ?: 0L)).coerceAtLeast(0L) else first.toLong()
        val end = if (first.isEmpty() || last.isEmpty()) total - 1 else minOf(last.toLong(), total - 1)
        if (start >= total || end < start) return empty(416, mapOf("Content-Range" to "bytes */$total"))
        bytes(206, body.copyOfRange(start.toInt(), end.toInt() + 1), type,
            mapOf("Content-Range" to "bytes $start-$end/$total", "Accept-Ranges" to "bytes"), midway)
    }
}

/** Base of each stand-in: keeps the requests it received. */
abstract class StubServer {
    private val recorded = CopyOnWriteArrayList<RecordedRequest>()
    val requests: List<RecordedRequest> get() = recorded.toList()
    fun clearRequests() = recorded.clear()
    internal fun serve(call: StubCall) {
        recorded += call.request
        handle(call)
    }
    protected abstract fun handle(call: StubCall)
}

object StubServers {
    var appService = AppServiceStub(); private set
    var community = CommunityAuthStub(); private set
    var extensions = ExtensionStoreStub(); private set
    var openAi = OpenAiStub(); private set
    var mcp = McpStub(); private set
    var gitHub = GitHubStub(); private set
    var sdk = SdkRepositoryStub(); private set

    private val recorded = CopyOnWriteArrayList<RecordedRequest>()
    /** Every request any stand-in received, in order. */
    val requests: List<RecordedRequest> get() = recorded.toList()

    private var servers: List<HttpServer> = emptyList()
    private var executor: ExecutorService? = null
    @Volatile var running = false; private set
    /** Base of the local server, http://<loopback>:<port> (OpenAI-compatible under /v1, MCP at /mcp and /sse). */
    lateinit var localBaseUrl: String; private set
    var localPort = 0; private set

    // A test class loaded by another class loader (Robolectric sandboxes) has its own copy of this object; the
    // copy that starts last takes the ports over, through a JDK-typed stopper kept in the system properties.
    private const val OWNER_KEY = "com.pelvavo.stubs.StubServers.stop"
    private val stopper = Runnable { stop() }

    @Synchronized
    fun start(): StubServers {
        if (running) return this
        (System.getProperties()[OWNER_KEY] as? Runnable)?.run()
        val loopback = InetAddress.getLoopbackAddress()
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "stub-servers").apply { isDaemon = true } }
        // The hosts file maps the fixed hosts to this address (tools/stub-net.sh; 127.0.0.1 unless set).
        val hostsAddress = InetAddress.getByName(System.getProperty("stub.net.address", "127.0.0.1"))
        val http = HttpServer.create(InetSocketAddress(hostsAddress, 80), 64)
        val https = HttpsServer.create(InetSocketAddress(hostsAddress, 443), 64).apply { httpsConfigurator = HttpsConfigurator(sslContext()) }
        val local = HttpServer.create(InetSocketAddress(loopback, 0), 64)
        http.createContext("/") { exchange -> handle(exchange, local = false) }
        https.createContext("/") { exchange -> handle(exchange, local = false) }
        local.createContext("/") { exchange -> handle(exchange, local = true) }
        listOf(http, https, local).forEach { it.executor = pool; it.start() }
        servers = listOf(http, https, local)
        executor = pool
        localPort = local.address.port
        localBaseUrl = "http://${loopback.hostAddress}:$localPort"
        running = true
        System.getProperties()[OWNER_KEY] = stopper
        return this
    }

    @Synchronized
    fun stop() {
        if (!running) return
        running = false
        servers.forEach { it.stop(0) }
        executor?.shutdownNow()
        servers = emptyList()
        executor = null
        System.getProperties().remove(OWNER_KEY, stopper)
    }

    /** Puts every stand-in back to its empty state and forgets the recorded requests. */
    fun reset() {
        appService = AppServiceStub(); community = CommunityAuthStub(); extensions = ExtensionStoreStub()
        openAi = OpenAiStub(); mcp = McpStub(); gitHub = GitHubStub(); sdk = SdkRepositoryStub()
        recorded.clear()
    }

    private fun sslContext(): SSLContext {
        val dir = System.getProperty("stub.net.dir")?.let(::File)
            ?: System.getProperty("jdk.net.hosts.file")?.let { File(it).absoluteFile.parentFile }
            ?: File("target/stub-net")
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply { File(dir, "keystore.p12").inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange, local: Boolean) {
        try {
            val uri = exchange.requestURI
            val request = RecordedRequest(
                method = exchange.requestMethod,
                host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase(),
                path = uri.rawPath.orEmpty(),
                query = uri.rawQuery.orEmpty(),
                headers = exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.joinToString(",") },
                body = exchange.requestBody.readBytes(),
            )
            recorded += request
            var call = StubCall(exchange, request)
            // gh-proxy.org/<full GitHub URL>: the GitHub download routes of GitHubDownloadConfig.
            if (request.host == "gh-proxy.org" && request.path.startsWith("/http")) {
                val inner = URI(request.path.removePrefix("/").replaceFirst(Regex("^(https?):/+"), "$1://"))
                call = StubCall(exchange, request, inner.host.orEmpty().lowercase(), inner.rawPath.orEmpty())
            }
            val host = call.host
            val server: StubServer? = when {
                local -> if (call.path.startsWith("/mcp") || call.path.startsWith("/sse") || call.path.startsWith("/messages")) mcp else openAi
                host == "service.example" -> appService
                host == "community.example" -> community
                host in setOf("mcs.studio-catalog.example", "extensions.example", "resources.example") -> extensions
                host in setOf("api.github.com", "codeload.github.com", "raw.githubusercontent.com") -> gitHub
                host == "dl.google.com" -> sdk
                else -> null
            }
            if (server == null) call.json(404, JSONObject().put("message", "no stand-in for host $host")) else server.serve(call)
        } catch (error: Throwable) {
            if (running) System.err.println("stub-servers: ${exchange.requestMethod} ${exchange.requestURI}: $error")
            runCatching { exchange.sendResponseHeaders(500, -1) }
        } finally {
            exchange.close()
        }
    }

    // Helpers the stand-ins and tests share.

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** A ZIP of [files] (relative path → bytes), each under [prefix] (e.g. "repo-main/"). */
    fun zipOf(files: Map<String, ByteArray>, prefix: String = ""): ByteArray {
        val buffer = ByteArrayOutputStream()
        ZipOutputStream(buffer).use { zip ->
            if (prefix.isNotEmpty()) { zip.putNextEntry(ZipEntry(prefix)); zip.closeEntry() }
            files.forEach { (path, bytes) ->
                zip.putNextEntry(ZipEntry(prefix + path.trimStart('/')))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return buffer.toByteArray()
    }

    /** The files under [dir] as relative path (with '/') → bytes, for the add… methods. */
    fun filesOf(dir: File): Map<String, ByteArray> =
        dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }
            .associate { it.relativeTo(dir).invariantSeparatorsPath to it.readBytes() }
}
