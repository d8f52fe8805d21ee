/*
 * Rewrites GitHub download links so they go through a proxy, and keeps the proxy settings and a
 * recently chosen route in private SharedPreferences. resolve always uses the first configured
 * proxy. resolveFastest reuses a cached route that is under 30 minutes old; otherwise it probes
 * the direct link and every proxy in parallel and caches the winner. Any settings change that
 * alters which route should be used clears the cached route, so the next call probes again.
 */
package com.pelvavo.mobile.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors

object GitHubDownloadConfig {
    /**
     * Same value as the first entry of DEFAULT_PROXY_URLS; used as the fallback primary proxy.
     */
    const val DEFAULT_PROXY_URL = "https://gh-proxy.org/"
    val DEFAULT_PROXY_URLS = listOf(
        "https://gh-proxy.org/",
        "https://gh-proxy.com/",
        "https://ghproxy.net/"
    )

    private const val PREFERENCES = "calnevia_downloads"
    private const val KEY_ENABLED = "github_proxy_enabled"
    private const val KEY_AUTO_ROUTE = "github_auto_route"
    private const val KEY_PROXY_URL = "github_proxy_url"
    private const val KEY_PROXY_ROUTES = "github_proxy_routes"
    private const val KEY_CACHED_ROUTE = "github_cached_route"
    private const val KEY_CACHED_ROUTE_NAME = "github_cached_route_name"
    private const val KEY_CACHED_ROUTE_AT = "github_cached_route_at"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val ROUTE_CACHE_MILLIS = 30L * 60L * 1000L
    /**
     * 128 × 1024 = 131,072 bytes are read per probe, so the Range header asks for bytes 0-131071.
     */
    private const val TEST_BYTES = 128 * 1024
    /**
     * Serializes route probing in resolveFastest so concurrent callers wait for one probe round
     * rather than each starting their own.
     */
    private val routeSelectionLock = Any()

    fun isEnabled(context: Context): Boolean =
        preferences(context).getBoolean(KEY_ENABLED, true)

    fun isAutoRouteEnabled(context: Context): Boolean =
        preferences(context).getBoolean(KEY_AUTO_ROUTE, true)

    /**
     * Empty route list or blank first entry falls back to the default proxy.
     */
    fun proxyUrl(context: Context): String =
        proxyRoutes(context).firstOrNull().orEmpty().ifBlank { DEFAULT_PROXY_URL }

    fun proxyRoutes(context: Context): List<String> {
        val preferences = preferences(context)
        // Once a route list has been saved it is used as stored, even if it is empty. Older
        // settings with only a single URL get that URL first, then the defaults, with duplicates
        // removed.
        return if (preferences.contains(KEY_PROXY_ROUTES)) {
            parseRoutes(preferences.getString(KEY_PROXY_ROUTES, null).orEmpty())
        } else {
            val selected = normalizeProxy(preferences.getString(KEY_PROXY_URL, DEFAULT_PROXY_URL).orEmpty())
            (listOfNotNull(selected.takeIf { it.isNotBlank() }) + DEFAULT_PROXY_URLS)
                .map(::normalizeProxy)
                .filter { it.isNotBlank() }
                .distinct()
        }
    }

    fun cachedRouteName(context: Context): String? =
        preferences(context).getString(KEY_CACHED_ROUTE_NAME, null)?.takeIf { it.isNotBlank() }

    fun setEnabled(context: Context, enabled: Boolean) {
        val preferences = preferences(context)
        // Returning early when nothing changes keeps a still-valid cached route.
        if (preferences.getBoolean(KEY_ENABLED, true) == enabled) {
            return
        }
        preferences
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .clearCachedRoute()
            .apply()
    }

    fun save(context: Context, enabled: Boolean, proxyUrl: String) {
        val preferences = preferences(context)
        val normalizedProxyUrl = normalizeProxy(proxyUrl)
        // Computed before any writes, because it compares against the stored state.
        val changed = preferences.getBoolean(KEY_ENABLED, true) != enabled ||
            normalizeProxy(proxyUrl(context)) != normalizedProxyUrl
        val routes = proxyRoutes(context).toMutableList().apply {
            // Moves the saved URL to the front of the list, so proxyUrl returns it. A blank or
            // non-http URL leaves the list order untouched.
            if (normalizedProxyUrl.isNotBlank()) {
                removeAll { normalizeProxy(it) == normalizedProxyUrl }
                add(0, normalizedProxyUrl)
            }
        }
        preferences
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putString(KEY_PROXY_URL, normalizedProxyUrl)
            .putString(KEY_PROXY_ROUTES, JSONArray(routes).toString())
            .apply {
                // The outer apply here is Kotlin's scope function on the editor; the trailing
                // apply() is Editor.apply, which persists asynchronously. The cache is cleared
                // only when the enabled flag or the primary proxy actually changed.
                if (changed) {
                    clearCachedRoute()
                }
            }
            .apply()
    }

    fun saveRoutes(context: Context, routes: List<String>) {
        // An empty or all-invalid list is stored as "[]". proxyRoutes then returns no proxies, so
        // probing covers only the direct link.
        val normalizedRoutes = routes.map(::normalizeProxy).filter { it.isNotBlank() }.distinct()
        val preferences = preferences(context)
        val changed = proxyRoutes(context).map(::normalizeProxy) != normalizedRoutes
        preferences
            .edit()
            .putString(KEY_PROXY_ROUTES, JSONArray(normalizedRoutes).toString())
            .putString(KEY_PROXY_URL, normalizedRoutes.firstOrNull().orEmpty().ifBlank { DEFAULT_PROXY_URL })
            .apply {
                if (changed) {
                    clearCachedRoute()
                }
            }
            .apply()
    }

    fun setAutoRouteEnabled(context: Context, enabled: Boolean) {
        val preferences = preferences(context)
        val changed = preferences.getBoolean(KEY_AUTO_ROUTE, true) != enabled
        preferences
            .edit()
            .putBoolean(KEY_AUTO_ROUTE, enabled)
            .apply {
                if (changed) {
                    clearCachedRoute()
                }
            }
            .apply()
    }

    fun reset(context: Context) {
        preferences(context)
            .edit()
            .putBoolean(KEY_ENABLED, true)
            .putBoolean(KEY_AUTO_ROUTE, true)
            .putString(KEY_PROXY_URL, normalizeProxy(DEFAULT_PROXY_URL))
            .putString(KEY_PROXY_ROUTES, JSONArray(DEFAULT_PROXY_URLS.map(::normalizeProxy)).toString())
            .clearCachedRoute()
            .apply()
    }

    fun resolve(context: Context, rawUrl: String): String {
        val source = rawUrl.trim()
        // Non-GitHub links and a disabled proxy both pass through unchanged, apart from trimming.
        if (!isEnabled(context) || !isGitHubUrl(source)) {
            return source
        }
        return applyRoute(normalizeProxy(proxyUrl(context)), source)
    }

    fun resolveFastest(context: Context, rawUrl: String): String {
        val source = rawUrl.trim()
        if (!isEnabled(context) || !isGitHubUrl(source)) {
            return source
        }
        if (!isAutoRouteEnabled(context)) {
            return resolve(context, source)
        }

        // Lock-free check first, so a fresh cache never waits on a probe in progress.
        cachedRoute(context)?.let { proxy ->
            return applyRoute(proxy, source)
        }

        synchronized(routeSelectionLock) {
            // Rechecked under the lock: another thread may have finished probing and cached a
            // route while this one waited.
            cachedRoute(context)?.let { proxy ->
                return applyRoute(proxy, source)
            }
            val probes = testRoutesInternal(context, source)
            val fastest = probes.fastest()
            fastest?.let { saveSelectedRoute(context, it) }
            // If no route is available, nothing is cached and the blank proxy base yields the
            // direct URL.
            return applyRoute(fastest?.proxyBase.orEmpty(), source)
        }
    }

    fun testRoutes(context: Context, rawUrl: String, proxyRoutes: List<String> = proxyRoutes(context)): List<GitHubRouteProbe> {
        val source = rawUrl.trim()
        // Throws IllegalArgumentException for links that isGitHubUrl rejects.
        require(isGitHubUrl(source)) { "测速地址需要是 GitHub 下载地址" }
        val probes = testRoutesInternal(source, proxyRoutes)
        val fastest = probes.fastest()
        // The winner is cached even when auto routing is off; resolveFastest only reads the cache
        // when auto routing is on.
        fastest?.let { saveSelectedRoute(context, it) }
        return probes.map { probe ->
            probe.copy(selected = probe.proxyBase == fastest?.proxyBase)
        }
    }

    // Highest throughput wins; ties go to the lowest latency.
    private fun List<GitHubRouteProbe>.fastest(): GitHubRouteProbe? =
        filter { it.available }.maxWithOrNull(compareBy<GitHubRouteProbe> { it.bytesPerSecond }.thenBy { -(it.latencyMillis ?: Long.MAX_VALUE) })

    private fun testRoutesInternal(context: Context, rawUrl: String): List<GitHubRouteProbe> =
        testRoutesInternal(rawUrl, proxyRoutes(context))

    private fun testRoutesInternal(rawUrl: String, proxyRoutes: List<String>): List<GitHubRouteProbe> {
        // The direct route, with a blank proxy base, always comes first. The list therefore has at
        // least one entry, and the pool below gets between 1 and 4 threads.
        val routes = buildList {
            add(Route("GitHub 直连", ""))
            proxyRoutes
                .map(::normalizeProxy)
                .filter { it.isNotBlank() }
                .distinct()
                .forEach { proxy ->
                    add(Route(routeName(proxy), proxy))
                }
        }.distinctBy { it.proxyBase }

        val executor = Executors.newFixedThreadPool(routes.size.coerceAtMost(4))
        return try {
            // Futures are collected in submission order, so results line up with routes.
            routes
                .map { route -> executor.submit(Callable { probe(route, rawUrl) }) }
                .map { future ->
                    try {
                        // probe catches its own errors, so this catch only sees executor-level
                        // failures such as interruption. The resulting probe carries no proxy
                        // base.
                        future.get()
                    } catch (throwable: Throwable) {
                        GitHubRouteProbe(
                            name = "线路",
                            error = throwable.message ?: "测速失败"
                        )
                    }
                }
        } finally {
            // Interrupts any probe still running if collection ends early.
            executor.shutdownNow()
        }
    }

    private fun probe(route: Route, rawUrl: String): GitHubRouteProbe {
        val startedAt = System.nanoTime()
        var connection: HttpURLConnection? = null
        return try {
            // A blank proxy base probes the GitHub link itself.
            connection = URL(applyRoute(route.proxyBase, rawUrl)).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 6_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("Accept", "application/octet-stream")
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Range", "bytes=0-${TEST_BYTES - 1}")
            connection.setRequestProperty("User-Agent", "CalneVia-Studio/route-test")
            val code = connection.responseCode
            // Latency is the time until the response headers arrive, including connecting.
            val latencyMillis = elapsedMillis(startedAt)
            // Accepts 206 for an honoured Range, or 200 when the server ignores it.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw IllegalArgumentException("HTTP $code")
            }
            val totalBytes = connection.inputStream.buffered().use { input ->
                val buffer = ByteArray(16 * 1024)
                var bytesRead = 0L
                // Caps the read at TEST_BYTES even when a 200 response sends the whole file.
                while (bytesRead < TEST_BYTES) {
                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), TEST_BYTES - bytesRead).toInt())
                    if (read < 0) {
                        break
                    }
                    bytesRead += read
                }
                bytesRead
            }
            if (totalBytes <= 0L) {
                throw IllegalArgumentException("没有收到数据")
            }
            // Throughput spans the whole request, connect included; the floor of 1 avoids division
            // by zero. Example: 131,072 bytes in 500 ms → 131,072 × 1000 / 500 = 262,144 bytes/s.
            val elapsedMillis = elapsedMillis(startedAt).coerceAtLeast(1L)
            GitHubRouteProbe(
                name = route.name,
                latencyMillis = latencyMillis,
                bytesPerSecond = totalBytes * 1_000L / elapsedMillis,
                proxyBase = route.proxyBase
            )
        } catch (throwable: Throwable) {
            GitHubRouteProbe(
                name = route.name,
                error = throwable.message?.take(80) ?: throwable.javaClass.simpleName,
                proxyBase = route.proxyBase
            )
        } finally {
            connection?.disconnect()
        }
    }

    private fun cachedRoute(context: Context): String? {
        val preferences = preferences(context)
        val cachedAt = preferences.getLong(KEY_CACHED_ROUTE_AT, 0L)
        // A missing timestamp defaults to 0, which is far outside the window. A clock moved
        // backwards gives a negative difference; both count as stale.
        val isFresh = System.currentTimeMillis() - cachedAt in 0..ROUTE_CACHE_MILLIS
        return if (isFresh) {
            preferences.getString(KEY_CACHED_ROUTE, null)
        } else {
            null
        }
    }

    private fun saveSelectedRoute(context: Context, probe: GitHubRouteProbe) {
        preferences(context).edit()
            .putString(KEY_CACHED_ROUTE, probe.proxyBase)
            .putString(KEY_CACHED_ROUTE_NAME, probe.name)
            .putLong(KEY_CACHED_ROUTE_AT, System.currentTimeMillis())
            .apply()
    }

    private fun applyRoute(proxyBase: String, rawUrl: String): String {
        val proxy = normalizeProxy(proxyBase)
        return if (proxy.isBlank() || rawUrl.startsWith("$proxy/", ignoreCase = true)) {
            rawUrl
        } else {
            "$proxy/$rawUrl"
        }
    }

    private fun isGitHubUrl(url: String): Boolean {
        // Unparseable URIs count as non-GitHub. On github.com, only paths containing /releases/ or
        // /archive/ qualify.
        return runCatching {
            val uri = URI(url)
            val host = uri.host.orEmpty().lowercase()
            when (host) {
                "raw.githubusercontent.com", "codeload.github.com" -> true
                "github.com" -> uri.path.contains("/releases/") || uri.path.contains("/archive/")
                else -> false
            }
        }.getOrDefault(false)
    }

    private fun normalizeProxy(value: String): String {
        val proxy = value.trim().trimEnd('/')
        return if (proxy.startsWith("https://") || proxy.startsWith("http://")) proxy else ""
    }

    private fun parseRoutes(value: String): List<String> {
        // Malformed JSON yields an empty list instead of throwing.
        val routes = runCatching {
            JSONArray(value).let { array -> List(array.length()) { array.optString(it) } }
        }.getOrDefault(emptyList())
        return routes.map(::normalizeProxy).filter { it.isNotBlank() }.distinct()
    }

    private fun routeName(proxy: String): String =
        runCatching { URI(proxy).host }.getOrNull()?.removePrefix("www.")?.takeIf { it.isNotBlank() }
            ?: "自定义线路"

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Removes all three cache keys together, so route, name and timestamp never disagree.
     */
    private fun SharedPreferences.Editor.clearCachedRoute() =
        remove(KEY_CACHED_ROUTE)
            .remove(KEY_CACHED_ROUTE_NAME)
            .remove(KEY_CACHED_ROUTE_AT)

    /**
     * Uses nanoTime, which is monotonic and unaffected by wall-clock changes.
     */
    private fun elapsedMillis(startedAt: Long): Long =
        (System.nanoTime() - startedAt) / 1_000_000L

    private data class Route(
        val name: String,
        val proxyBase: String
    )
}
