/*
 * Finds out a download's name, type and length without fetching the file. `probe` opens a GET
 * through `open`, asks for only the first byte with a Range header, reads the status and headers,
 * and disconnects without reading the body. The name comes from Content-Disposition, else from the
 * last path segment of the address after redirects, else from the original address, and is then
 * passed through `sanitize`. `mimeOf` prefers a type derived from that name over the server's
 * Content-Type. `guessName`, `sanitize` and `mimeOf` are public and work on plain strings alone.
 */
package io.github.quademex.yichuan.data

import android.webkit.MimeTypeMap
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Locale

/**
 * 链接下载的探测与命名：开连接（请求头与分段下载一致）、取文件名/类型/总长。
 * 不读正文，探测完即断开。
 */
object DownloadProbe {

    private const val DEFAULT_MIME = "application/octet-stream"
    /** 文件名最长保留的字符数（扩展名尽量保住）。 */
    private const val MAX_NAME = 120
    // 文件名里不能出现的字符（含控制字符）换成下划线。
    private val ILLEGAL = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

    /** 探测结果；[total] ≤ 0 表示拿不到总长。[fileName] 为空表示服务器没给出名字。 */
    data class Meta(val fileName: String, val mime: String, val total: Long)

    /** 与 [DownloadEngine] 分段请求相同的请求头。 */
    private val HEADERS = mapOf(
        "User-Agent" to "YiChuan-Android-Downloader",
        "Accept" to "*/*",
    )

    /** 建一条 GET 连接（还未连上）：带下载器请求头、超时与重定向。 */
    @Throws(IOException::class)
    fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            for ((k, v) in HEADERS) setRequestProperty(k, v)
            connectTimeout = DownloadEngine.CONNECT_TIMEOUT_MS
            readTimeout = DownloadEngine.READ_TIMEOUT_MS
            instanceFollowRedirects = true
        }

    /**
     * 发 `Range: bytes=0-0` 的 GET 取元数据：总长优先取 Content-Range，其次 Content-Length；
     * 文件名先看 Content-Disposition，再看重定向后的地址。非 2xx 抛 IOException("HTTP <code>")。
     */
    @Throws(IOException::class)
    fun probe(url: String): Meta {
        // Asking for byte 0 alone keeps the response to one byte whenever the server honours
        // Range.
        val connection = open(url).apply { setRequestProperty("Range", "bytes=0-0") }
        try {
            val code = connection.responseCode
            // Any non-2xx status, including 416 when the server rejects the range, ends the probe
            // with an IOException that carries the code.
            if (code !in 200..299) throw IOException("HTTP $code")
            // 206: "bytes 0-0/5000" → 5000；200 表示服务器忽略了 Range，Content-Length 就是全长。
            val total = if (code == 206) {
                // A missing header, or an unknown length written as "*", gives 0, which Meta
                // treats as no total.
                connection.getHeaderField("Content-Range")
                    ?.substringAfterLast('/')?.trim()?.toLongOrNull() ?: 0L
            } else {
                // contentLengthLong is -1 when the header is absent; the coerceAtLeast below turns
                // that into 0.
                connection.contentLengthLong
            }
            // connection.url is the address after redirects, so a short link that forwards to
            // /files/a.zip still yields a.zip.
            val raw = fromDisposition(connection.getHeaderField("Content-Disposition"))
                ?: guessName(connection.url.toString()).ifBlank { guessName(url) }
            // A blank name stays empty instead of becoming "download", so callers can tell that no
            // name was given.
            val name = if (raw.isBlank()) "" else sanitize(raw)
            return Meta(name, mimeOf(name, connection.contentType), total.coerceAtLeast(0L))
        } finally {
            connection.disconnect()
        }
    }

    /** 取地址路径的最后一段（去掉查询串并解码）；没有就返回空串。 */
    fun guessName(url: String): String {
        val path = url.substringBefore('#').substringBefore('?')
            .substringAfter("://", "").substringAfter('/', "")
        // Trailing slashes are trimmed first, so ".../dir/" yields "dir".
        val last = path.trimEnd('/').substringAfterLast('/')
        return decode(last).trim()
    }

    /** 换掉文件名里的非法字符、去掉首尾的点和空白，过长时截断；结果为空则用 "download"。 */
    fun sanitize(name: String): String {
        // Example: " ..a:b?.mp3 " becomes " ..a_b_.mp3 ", then "..a_b_.mp3", then "a_b_.mp3".
        var clean = name.replace(ILLEGAL, "_").trim().trim('.').trim()
        if (clean.length > MAX_NAME) {
            // Keeps up to 16 characters of the extension and shortens the stem so the total is
            // exactly 120: a 200-character name ending in ".mp4" becomes its first 116 characters
            // plus ".mp4".
            val ext = clean.substringAfterLast('.', "").take(16)
            clean = if (ext.isEmpty()) clean.take(MAX_NAME)
            else clean.take(MAX_NAME - ext.length - 1) + "." + ext
        }
        return clean.ifBlank { "download" }
    }

    /**
     * 先按扩展名认类型（与文件名对得上，保存时不会被系统改名）；认不出再用服务器给的
     * Content-Type（去掉参数）；都没有就是 application/octet-stream。
     */
    fun mimeOf(name: String, contentType: String?): String {
        // A name with no dot gives an empty extension, so only the Content-Type is consulted.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
        val byName = ext.takeIf { it.isNotEmpty() }
            ?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        if (!byName.isNullOrBlank()) return byName
        // Example: "Text/HTML; charset=utf-8" becomes "text/html".
        val served = contentType?.substringBefore(';')?.trim()?.lowercase(Locale.US)
        return if (served.isNullOrEmpty()) DEFAULT_MIME else served
    }

    /** 解析 Content-Disposition 里的 filename*（RFC 5987）或 filename。 */
    private fun fromDisposition(header: String?): String? {
        if (header.isNullOrBlank()) return null
        val params = header.split(';').map { it.trim() }
        // filename* is tried first, so when a header carries both forms the encoded one wins.
        params.firstOrNull { it.startsWith("filename*=", ignoreCase = true) }?.let { p ->
            // filename*=UTF-8''%E6%96%87%E4%BB%B6.zip
            val value = p.substringAfter('=').trim().trim('"')
            // The charset is the text before the first apostrophe. With no apostrophe, the whole
            // value is decoded as UTF-8.
            val charset = value.substringBefore('\'', "UTF-8").ifBlank { "UTF-8" }
            val encoded = value.substringAfterLast('\'')
            // "+" is escaped first so that URLDecoder keeps it as a plus rather than a space. A
            // bad charset or escape leaves `decoded` null, and parsing falls through to filename=.
            val decoded = runCatching { URLDecoder.decode(encoded.replace("+", "%2B"), charset) }.getOrNull()
            // Only the part after the last slash or backslash is kept, so a header that names a
            // path yields just the file name.
            if (!decoded.isNullOrBlank()) return decoded.substringAfterLast('/').substringAfterLast('\\')
        }
        params.firstOrNull { it.startsWith("filename=", ignoreCase = true) }?.let { p ->
            val value = p.substringAfter('=').trim().trim('"')
            if (value.isNotBlank()) return value.substringAfterLast('/').substringAfterLast('\\')
        }
        return null
    }

    /**
     * Falls back to the raw segment when decoding fails, for example on a stray "%".
     */
    private fun decode(segment: String): String =
        runCatching { URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8") }.getOrDefault(segment)
}
