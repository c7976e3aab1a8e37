/*
 * Stand-in for the releases service the update flow talks to (the REST API's
 * GET /repos/<repo>/releases/latest, GET /repos/<repo>/releases and /releases/assets/<id>, and the
 * release download host's /<repo>/releases/download/<tag>/<name>), which can't be reached here.
 * A JDK HttpServer on 127.0.0.1 (free port) that answers from the releases and files it holds,
 * serves byte ranges (206 + Content-Range, 416 past the end), and also serves an asset reached
 * through a prefix ("<prefix>/<full asset url>"), as a proxy or mirror would. It can be set to
 * answer an error status, to send slowly, and stopped (connection refused). Every request is
 * logged in [requests].
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ReleaseServer(private val repo: String) {
    class Asset(val id: Long, val name: String, val bytes: ByteArray)

    class Release(
        val tag: String,
        val name: String,
        val body: String,
        val prerelease: Boolean,
        val publishedAt: String,
        val assets: List<Asset>,
    )

    /** One request as received: method, raw path and Range header (or ""). */
    data class Request(val method: String, val path: String, val range: String)

    private val releases = CopyOnWriteArrayList<Release>()
    val requests = CopyOnWriteArrayList<Request>()
    /** Non-zero: every request is answered with this status (e.g. 404, 403). */
    @Volatile var status = 0
    /** Pause after each 16 KiB sent, to make a download slow enough to watch or cancel. */
    @Volatile var chunkDelayMs = 0L
    private var nextAssetId = 1000L
    private var server: HttpServer? = null

    val base: String get() = "http://127.0.0.1:${server!!.address.port}"

    /** Adds a release holding one asset [assetName] with [bytes] (none if [bytes] is null). */
    fun add(
        tag: String,
        body: String = "",
        prerelease: Boolean = false,
        publishedAt: String = "2025-01-01T00:00:00Z",
        name: String = tag,
        assetName: String = "yichuan-$tag.apk",
        bytes: ByteArray? = ByteArray(1024) { it.toByte() },
    ): Release {
        val assets = if (bytes == null) emptyList() else listOf(Asset(synchronized(this) { nextAssetId++ }, assetName, bytes))
        return Release(tag, name, body, prerelease, publishedAt, assets).also { releases += it }
    }

    fun start(): ReleaseServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "release-server").apply { isDaemon = true } }
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return this
    }

    /** Closes the port: later connections are refused. */
    fun stop() {
        server?.stop(0)
    }

    /** Requests whose path contains [part]. */
    fun requestsTo(part: String): List<Request> = requests.filter { part in it.path }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        requests += Request(ex.requestMethod, path, ex.requestHeaders.getFirst("Range").orEmpty())
        if (status != 0) return send(ex, status, """{"message":"HTTP $status"}""".toByteArray())
        // A prefixed asset URL ("/mirror/http://host/...") is served from the inner URL's path.
        val inner = Regex("https?://[^/]+(/.*)").find(path.drop(1))?.groupValues?.get(1) ?: path
        val api = "/repos/$repo/releases"
        val newestFirst = releases.sortedByDescending { it.publishedAt }
        when {
            inner == "$api/latest" -> {
                val latest = newestFirst.firstOrNull { !it.prerelease }
                    ?: return send(ex, 404, """{"message":"Not Found"}""".toByteArray())
                send(ex, 200, json(latest).toByteArray())
            }
            inner == api -> send(ex, 200, newestFirst.joinToString(",", "[", "]") { json(it) }.toByteArray())
            inner.startsWith("$api/assets/") -> {
                val id = inner.substringAfterLast('/').toLongOrNull()
                serveAsset(ex, releases.flatMap { it.assets }.firstOrNull { it.id == id })
            }
            inner.startsWith("/$repo/releases/download/") -> {
                val (tag, name) = inner.removePrefix("/$repo/releases/download/").split('/', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                serveAsset(ex, releases.firstOrNull { it.tag == tag }?.assets?.firstOrNull { it.name == name })
            }
            else -> send(ex, 404, """{"message":"Not Found"}""".toByteArray())
        }
    }

    private fun serveAsset(ex: HttpExchange, asset: Asset?) {
        if (asset == null) return send(ex, 404, "Not Found".toByteArray())
        val total = asset.bytes.size
        val range = ex.requestHeaders.getFirst("Range")
        ex.responseHeaders["Content-Type"] = "application/vnd.android.package-archive"
        ex.responseHeaders["Accept-Ranges"] = "bytes"
        if (range == null) return send(ex, 200, asset.bytes)
        val m = Regex("""bytes=(\d+)-(\d*)""").matchEntire(range.trim())
        val from = m?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val to = minOf(m?.groupValues?.get(2)?.toLongOrNull() ?: (total - 1L), total - 1L)
        if (m == null || from >= total || from > to) {
            ex.responseHeaders["Content-Range"] = "bytes */$total"
            return send(ex, 416, ByteArray(0))
        }
        ex.responseHeaders["Content-Range"] = "bytes $from-$to/$total"
        send(ex, 206, asset.bytes.copyOfRange(from.toInt(), to.toInt() + 1))
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray) {
        if (!ex.responseHeaders.containsKey("Content-Type")) ex.responseHeaders["Content-Type"] = "application/json"
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isEmpty()) return
        try {
            ex.responseBody.use { out ->
                var i = 0
                while (i < bytes.size) {
                    val n = minOf(16 * 1024, bytes.size - i)
                    out.write(bytes, i, n)
                    out.flush()
                    i += n
                    if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
                }
            }
        } catch (_: IOException) {
            // The client went away (cancelled download): nothing more to send.
        }
    }

    private fun json(r: Release): String {
        val assets = r.assets.joinToString(",", "[", "]") { a ->
            """{"id":${a.id},"name":${q(a.name)},"size":${a.bytes.size},""" +
                """"content_type":"application/vnd.android.package-archive",""" +
                """"url":${q("$base/repos/$repo/releases/assets/${a.id}")},""" +
                """"browser_download_url":${q("$base/$repo/releases/download/${r.tag}/${a.name}")}}"""
        }
        return """{"tag_name":${q(r.tag)},"name":${q(r.name)},"body":${q(r.body)},"draft":false,""" +
            """"prerelease":${r.prerelease},"published_at":${q(r.publishedAt)},""" +
            """"html_url":${q("$base/$repo/releases/tag/${r.tag}")},"assets":$assets}"""
    }

    private fun q(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
}
