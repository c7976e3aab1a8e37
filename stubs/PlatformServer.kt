/*
 * Stand-in for the short-video platforms and the parse endpoints that 去水印 (data/LinkParser.kt)
 * talks to: the short-link hosts (v.douyin.com, v.kuaishou.com, xhslink.com, b23.tv), the share
 * pages and APIs (www.iesdouyin.com, www.kuaishou.com, www.xiaohongshu.com, api.bilibili.com), the
 * bundled / custom endpoint's JSON, and the media files they point at. It answers from a catalogue
 * of items it holds. [route] sends the JVM's http(s) connections for every host other than plain
 * http on 127.0.0.1 here, the asked host in the header [HOST_HEADER].
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import java.util.Collections

class PlatformServer(vararg items: Item) {
    /**
     * One work: [platform] is douyin, kuaishou, xiaohongshu or bilibili; [code] its short-link code;
     * a [video] or [images]. [blocked]: the platform's own page shows a captcha instead of the work.
     */
    class Item(
        val platform: String, val id: String, val code: String, val title: String, val author: String,
        val video: ByteArray? = null, val images: List<ByteArray> = emptyList(), val blocked: Boolean = false,
    )

    val catalogue = items.toMutableList()
    /** "host path" of every request, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port get() = server.address.port

    fun url(path: String) = "http://127.0.0.1:$port$path"

    fun start(): PlatformServer {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        route(port)
        return this
    }

    fun stop() {
        System.clearProperty(PORT_PROPERTY)
        server.stop(0)
    }

    private fun find(key: String) = catalogue.firstOrNull { it.code == key || it.id == key }
    private fun media(it: Item) = if (it.video != null) listOf(it.video) else it.images
    private fun ext(it: Item) = if (it.video != null) "mp4" else "jpg"
    private fun mediaUrl(it: Item, n: Int, kind: String = "play") = "https://media.stub.invalid/$kind/${it.id}/$n.${ext(it)}"

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst(HOST_HEADER) ?: "127.0.0.1"
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        requests += "$host ${ex.requestURI}"
        val seg = path.trim('/').split('/')
        val last = seg.last()
        when {
            host == "media.stub.invalid" -> {
                val item = find(seg[1]) ?: return ex.send(404, "gone")
                val bytes = media(item).getOrNull(seg[2].substringBefore('.').toInt()) ?: return ex.send(404, "gone")
                // The watermarked copy differs from the clean one.
                ex.send(200, if (seg[0] == "playwm") bytes + "WATERMARK".toByteArray() else bytes, "application/octet-stream")
            }
            host == "127.0.0.1" -> {
                // The parse endpoint: <path>?<key>=<share url> → JSON with the direct link or the images.
                val item = query.values.firstOrNull()?.let { find(it.trimEnd('/').substringAfterLast('/')) }
                    ?.takeIf { path.contains("parse") }
                    ?: return ex.send(200, JSONObject().put("code", 404).put("msg", "解析失败").toString())
                val data = JSONObject().put("title", item.title).put("author", item.author)
                if (item.video != null) data.put("url", mediaUrl(item, 0)) else data.put("images", JSONArray(item.images.indices.map { mediaUrl(item, it) }))
                ex.send(200, JSONObject().put("code", 200).put("msg", "ok").put("data", data).toString())
            }
            host in SHORT_HOSTS -> {
                val item = find(last) ?: return ex.send(404, "not found")
                val target = when (item.platform) {
                    "douyin" -> "https://www.iesdouyin.com/share/${if (item.video != null) "video" else "note"}/${item.id}/"
                    "kuaishou" -> "https://www.kuaishou.com/short-video/${item.id}"
                    "xiaohongshu" -> "https://www.xiaohongshu.com/explore/${item.id}"
                    else -> "https://www.bilibili.com/video/${item.id}"
                }
                ex.responseHeaders.add("Location", target)
                ex.send(302, "")
            }
            host == "www.iesdouyin.com" && seg.getOrNull(0) == "share" -> {
                val item = find(last)?.takeIf { it.platform == "douyin" && !it.blocked } ?: return ex.send(404, "not found")
                val aweme = JSONObject().put("aweme_id", item.id).put("desc", item.title)
                    .put("author", JSONObject().put("nickname", item.author))
                if (item.video != null) {
                    aweme.put("video", JSONObject().put("play_addr", JSONObject().put("uri", item.id)
                        .put("url_list", JSONArray().put(mediaUrl(item, 0, "playwm")))))
                } else {
                    aweme.put("images", JSONArray(item.images.indices.map { JSONObject().put("url_list", JSONArray().put(mediaUrl(item, it))) }))
                }
                val router = JSONObject().put("loaderData", JSONObject().put("page", JSONObject()
                    .put("videoInfoRes", JSONObject().put("item_list", JSONArray().put(aweme)))))
                ex.send(200, "<html><script>window._ROUTER_DATA = $router</script></html>", "text/html")
            }
            host in PAGE_HOSTS -> {
                val item = find(last) ?: return ex.send(404, "not found")
                if (item.blocked) return ex.send(200, "<html><title>验证码</title></html>", "text/html")
                val state = if (item.platform == "bilibili") {
                    JSONObject().put("bvid", item.id)
                } else if (item.platform == "kuaishou") {
                    JSONObject().put("photoUrl", mediaUrl(item, 0, "playwm")).put("srcNoMark", mediaUrl(item, 0))
                } else if (item.video != null) {
                    JSONObject().put("video", JSONObject().put("masterUrl", mediaUrl(item, 0)))
                } else {
                    JSONObject().put("imageList", JSONArray(item.images.indices.map { JSONObject().put("urlDefault", mediaUrl(item, it)) }))
                }
                ex.send(200, "<html><head><title>${item.title}</title></head><script>window.__INITIAL_STATE__=$state</script></html>", "text/html")
            }
            host == "api.bilibili.com" -> {
                val item = find(query["bvid"].orEmpty())?.takeIf { it.platform == "bilibili" }
                    ?: return ex.send(200, JSONObject().put("code", -404).put("message", "啥都木有").toString())
                val cid = 1000L + catalogue.indexOf(item)
                val data = if (last == "view") {
                    JSONObject().put("title", item.title).put("pic", "").put("cid", cid).put("owner", JSONObject().put("name", item.author))
                } else if (query["cid"] == cid.toString()) {
                    JSONObject().put("durl", JSONArray().put(JSONObject().put("url", mediaUrl(item, 0))))
                } else {
                    return ex.send(200, JSONObject().put("code", -400).put("message", "请求错误").toString())
                }
                ex.send(200, JSONObject().put("code", 0).put("data", data).toString())
            }
            else -> ex.send(404, "no such page")
        }
    }

    private fun HttpExchange.send(code: Int, body: String, type: String = "application/json") =
        send(code, body.toByteArray(), "$type; charset=utf-8")

    private fun HttpExchange.send(code: Int, body: ByteArray, type: String) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) responseBody.write(body)
    }

    companion object {
        const val HOST_HEADER = "X-Stub-Host"
        private const val PORT_PROPERTY = "stubs.platform.port"
        private val SHORT_HOSTS = setOf("v.douyin.com", "v.kuaishou.com", "xhslink.com", "b23.tv")
        private val PAGE_HOSTS = setOf("www.kuaishou.com", "www.xiaohongshu.com", "www.bilibili.com")

        // Made before the factory is set, so they keep the JDK's own handlers.
        private val plain = mapOf("http" to URL("http://127.0.0.1/"), "https" to URL("https://127.0.0.1/"))

        /**
         * Routes the JVM's http(s) connections here while a server runs (the URL handler factory is
         * set once per JVM; the port is read from a system property at each connection).
         */
        @Synchronized
        fun route(port: Int) {
            System.setProperty(PORT_PROPERTY, port.toString())
            if (System.getProperty("$PORT_PROPERTY.installed") != null) return
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "http" && protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        val to = System.getProperty(PORT_PROPERTY)?.toInt()
                        return if (to == null || (u.protocol == "http" && u.host == "127.0.0.1")) {
                            URL(plain.getValue(u.protocol), u.toExternalForm()).openConnection()
                        } else {
                            Routed(u, to)
                        }
                    }
                }
            }
            System.setProperty("$PORT_PROPERTY.installed", "1")
        }
    }

    /** A connection to [target] sent to the stand-in; follows redirects itself, so [getURL] ends on the last one. */
    private class Routed(target: URL, private val port: Int) : HttpURLConnection(target) {
        private var inner: HttpURLConnection? = null

        /**
         * Redirects are followed even when the scheme changes, with no cap on how many, and only
         * when instanceFollowRedirects is on. The JDK's own HttpURLConnection does not follow a
         * redirect from http to https or back, and stops after 20 redirects by default.
         */
        override fun connect() {
            if (inner != null) return
            var at = url
            while (true) {
                val c = URL(plain.getValue("http"), "http://127.0.0.1:$port${at.file}").openConnection() as HttpURLConnection
                c.instanceFollowRedirects = false
                c.requestMethod = requestMethod
                c.connectTimeout = connectTimeout
                c.readTimeout = readTimeout
                for ((k, values) in requestProperties) values.forEach { c.addRequestProperty(k, it) }
                c.setRequestProperty(HOST_HEADER, at.host)
                val location = c.getHeaderField("Location")
                if (!instanceFollowRedirects || c.responseCode !in 300..399 || location == null) {
                    inner = c
                    url = at
                    connected = true
                    return
                }
                c.disconnect()
                at = URL(at, location)
            }
        }

        /**
         * Only the response code and the two body streams are passed on from the inner connection.
         * Header lookups such as getHeaderField, getContentType and getContentLength fall to
         * URLConnection's defaults, which give null or -1, and getOutputStream throws
         * UnknownServiceException. The JDK's HttpURLConnection returns the response headers and
         * accepts a request body.
         */
        private fun open(): HttpURLConnection = connect().let { inner!! }
        override fun getResponseCode() = open().responseCode
        override fun getInputStream(): InputStream = open().inputStream
        override fun getErrorStream(): InputStream? = inner?.errorStream
        override fun disconnect() { inner?.disconnect() }
        override fun usingProxy() = false
    }
}
