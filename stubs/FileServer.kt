/*
 * Stand-in for the download hosts a pasted link points at (any web server holding the file, and the
 * GitHub mirror sites put in front of GitHub links). A JDK HttpServer on 127.0.0.1 (free port)
 * serves the files it holds: Content-Length, Range (206 + Content-Range, 416 past the end), 404
 * for a missing file; [rangeSupport] off answers every GET with 200 and the whole file,
 * [knownLength] off sends the body chunked without a length; [bytesPerSecond] throttles bodies
 * (for pausing mid-way). A mirror link (prefix + original URL) is served from the file held under
 * the original URL.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class FileServer {
    /** Files by path (without the leading '/'), e.g. "a.bin" or "https://github.com/o/r/a.bin". */
    val files = ConcurrentHashMap<String, ByteArray>()
    /** Every request's path and Range header ("" without one), in arrival order. */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    @Volatile var rangeSupport = true
    @Volatile var knownLength = true
    /** Body rate per connection; 0 = as fast as the socket takes it. */
    @Volatile var bytesPerSecond = 0L

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "file-server").apply { isDaemon = true } }
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }

    /** The server's root, e.g. http://127.0.0.1:40123 */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    fun url(path: String) = "$base/$path"

    /** The Range requests made for [path]: their first byte offsets. */
    fun rangeStarts(path: String): List<Long> = requests.filter { it.first == path && it.second.isNotEmpty() }
        .mapNotNull { it.second.removePrefix("bytes=").substringBefore('-').toLongOrNull() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = URLDecoder.decode(ex.requestURI.rawPath.removePrefix("/"), "UTF-8")
        val range = ex.requestHeaders.getFirst("Range").orEmpty()
        requests += path to range
        val body = files[path] ?: return ex.sendResponseHeaders(404, -1)
        val head = ex.requestMethod == "HEAD"
        var from = 0L
        var to = body.size - 1L
        var code = 200
        if (rangeSupport && range.startsWith("bytes=")) {
            val (a, b) = range.removePrefix("bytes=").split('-', limit = 2)
            from = a.toLongOrNull() ?: 0L
            to = b.toLongOrNull()?.coerceAtMost(body.size - 1L) ?: (body.size - 1L)
            if (from >= body.size || from > to) {
                ex.responseHeaders.set("Content-Range", "bytes */${body.size}")
                return ex.sendResponseHeaders(416, -1)
            }
            code = 206
            ex.responseHeaders.set("Content-Range", "bytes $from-$to/${body.size}")
        }
        if (rangeSupport) ex.responseHeaders.set("Accept-Ranges", "bytes")
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        val length = to - from + 1
        ex.sendResponseHeaders(code, if (head) -1 else if (knownLength) length else 0)
        if (head) return
        try {
            val out = ex.responseBody
            var at = from.toInt()
            val chunk = 16 * 1024
            while (at <= to) {
                val n = minOf(chunk.toLong(), to - at + 1).toInt()
                out.write(body, at, n)
                at += n
                val rate = bytesPerSecond
                if (rate > 0) Thread.sleep(n * 1000L / rate)
            }
            out.flush()
        } catch (_: IOException) {
            // The client hung up (pause, cancel, or a probe that reads no body).
        }
    }
}
