/*
 * Runs a five-step network probe of the update path on the IO dispatcher and returns each step's
 * pass/fail flag, detail text and elapsed time. runDownloadTest wraps each step in runStep, and
 * publish records the result, logs it and forwards it to the caller's callback. Steps pass data
 * forward through local state. The first resolved API address feeds the socket step, and the asset
 * URL found in the release JSON feeds both the download-host lookup and the 1 KB fetch, so an
 * early failure makes the dependent later steps fail with a message instead of throwing. Host,
 * port and release URL are recomputed from UpdateChecker.apiBase on every read.
 */
package io.github.quademex.yichuan.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

/**
 * 下载功能的分步测试：把去 api.github.com 的每一步
 * (解析 / 建连 / HTTPS 查版本 / 解析下载域名 / 真下载 1 KB) 单独跑一遍，**逐步晒结果 + 耗时**。
 * 真用到的下载地址可能和 api.github.com 不同，所以下载域名单独解析。
 *
 * 单步抛出的异常会被记成该步失败，不会中断后续步骤。
 */
data class DownloadReport(
    val steps: List<DownloadStep>,
)

/**
 * 跑一遍更新的整条链路：
 *
 * 1. **DNS** — `getAllByName("api.github.com")`，看解析到几个 IP；
 * 2. **建连** — 拿上一步第一个 IP 走 `Socket.connect`（超时 8 s）看建连多久；
 * 3. **HTTPS 查最新 release** — 真去 release API，写下状态码 + 体长，
 *    顺带从 body 里找 `browser_download_url` —— 非 2xx 或找不到则整步挂；
 * 4. **DNS 下载地址主机** — 上一步拿到的下载地址 URL 主机，再解析 IP，看下载会落到哪里；
 * 5. **真下载 1 KB** — `GET <url>` `Range: bytes=0-1023`，读满 1 KB 或流结束即停；见字节才算「拉到数据」。
 *
 * 每步结果都会经 [onStep] 即时回调。
 */
suspend fun runDownloadTest(
    context: Context,
    onStep: (DownloadStep) -> Unit,
): DownloadReport = withContext(Dispatchers.IO) {
    val steps = mutableListOf<DownloadStep>()
    /**
     * This runs on an IO dispatcher thread, so onStep is invoked off the main thread. Each step is
     * appended before the callback fires, so the returned report lists steps in run order.
     */
    fun publish(step: DownloadStep) {
        steps += step
        if (step.ok) Log.i(TAG, "${step.name} ok · ${step.elapsedMs} ms · ${step.detail}")
        else Log.w(TAG, "${step.name} fail · ${step.elapsedMs} ms · ${step.detail}")
        onStep(step)
    }

    // 1) DNS api.github.com，多记 IP 数量。
    val apiIps = mutableListOf<InetAddress>()
    publish(runStep("DNS $API_HOST") {
        // Every resolved address is kept for the connect step, even though only the first is
        // shown. An unknown host throws, runStep records the failure, and apiIps stays empty.
        val ips = InetAddress.getAllByName(API_HOST).also { apiIps += it }
        Outcome(ips.isNotEmpty(), if (ips.isEmpty()) "解析到 0 个 IP" else "${ips.size} 个 IP · ${ips.first().hostAddress}")
    })

    // 2) Socket 建连；上一步没解析到 IP 就直接挂。
    publish(runStep("连接 $API_HOST:$HTTPS_PORT") {
        val first = apiIps.firstOrNull() ?: return@runStep Outcome(false, "上一步没有解析到 IP")
        val socket = Socket()
        try {
            // This is timed apart from runStep so the detail shows only the TCP connect time,
            // excluding socket creation and close. connect throws once the 8000 ms timeout passes.
            val t0 = System.currentTimeMillis()
            socket.connect(InetSocketAddress(first, HTTPS_PORT), TIMEOUT_MS)
            Outcome(true, "${first.hostAddress}:$HTTPS_PORT · 握手 ${System.currentTimeMillis() - t0} ms")
        } finally { runCatching { socket.close() } }
    })

    // 3) 真 HTTPS GET /releases/latest。
    //    body 里要有 `browser_download_url` 才算「下载功能有数据可拿」。
    var downloadUrl: String? = null
    publish(runStep("HTTPS 查版本") {
        val conn = (URL(RELEASE_API).openConnection() as HttpURLConnection)
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.setRequestProperty("Accept", "application/vnd.github+json")
            val code = conn.responseCode
            // readBody reads responseCode again, which returns the cached value. For non-2xx codes
            // it reads the error stream, so the body size is still reported.
            val bytes = readBody(conn)
            val body = bytes?.toString(Charsets.UTF_8).orEmpty()
            val size = bytes?.size ?: 0
            val url = if (code in 200..299) {
                // Only the first browser_download_url match in the raw JSON text is taken; for a
                // release with two assets, that is whichever asset appears first.
                DOWNLOAD_URL_RE.find(body)?.groupValues?.getOrNull(1)
            } else null
            // This is assigned even on failure, so a non-2xx response or a missing match leaves
            // null and makes steps 4 and 5 fail early.
            downloadUrl = url
            Outcome(code in 200..299 && url != null, "HTTP $code · $size B body" +
                if (url == null && code in 200..299) " · 没有 browser_download_url" else "")
        } finally { runCatching { conn.disconnect() } }
    })

    // 4) DNS 下载地址主机。downloadUrl 没接到（上一步挂了）就直接挂这步。
    publish(runStep("DNS 下载域名") {
        val url = downloadUrl ?: return@runStep Outcome(false, "没有拿到下载地址")
        // A malformed URL becomes null here instead of throwing, so it reports the no-host
        // message.
        val host = runCatching { URL(url).host }.getOrNull()
        if (host.isNullOrEmpty()) return@runStep Outcome(false, "下载地址里没有主机名")
        val ips = InetAddress.getAllByName(host)
        Outcome(ips.isNotEmpty(), if (ips.isEmpty()) "$host 解析到 0 个 IP" else "$host · ${ips.first().hostAddress}")
    })

    // 5) 真下载 1 KB（带 Range 头）。Range 服务端不一定支持，不支持就顺着收 1 KB。
    publish(runStep("下载 1 KB") {
        val url = downloadUrl ?: return@runStep Outcome(false, "没有拿到下载地址")
        val conn = (URL(url).openConnection() as HttpURLConnection)
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("User-Agent", USER_AGENT)
            // This asks for bytes 0-1023. A server that ignores Range answers 200 with the whole
            // file, and the read loop below still stops after 1024 bytes.
            conn.setRequestProperty("Range", "bytes=0-${PROBE_BYTES - 1}")
            val code = conn.responseCode
            var got = 0
            if (code in 200..299) {
                conn.inputStream.use { i ->
                    val buf = ByteArray(PROBE_BYTES)
                    while (got < PROBE_BYTES) {
                        // Each read fills the remaining slice of buf, because one read may return
                        // fewer bytes than asked; reads of 600 and then 424 fill the buffer and
                        // end the loop.
                        val n = i.read(buf, got, PROBE_BYTES - got)
                        if (n <= 0) break
                        got += n
                    }
                }
            }
            // runCatching keeps a failure here from discarding the bytes already counted.
            val host = runCatching { conn.url.host }.getOrNull()
            // "拉到数据" 的判定 = HTTP 2xx（含 206 部分内容）+ 真正读到了字节。
            val ok = code in 200..299 && got > 0
            Outcome(ok, "HTTP $code · $got B · ${host ?: "?"}")
        } finally { runCatching { conn.disconnect() } }
    })

    DownloadReport(steps)
}

/** 跑一步并计时；抛出的异常记成该步失败。 */
private fun runStep(name: String, block: () -> Outcome): DownloadStep {
    val started = System.currentTimeMillis()
    // Only Exception is caught, so Errors propagate out of runDownloadTest.
    val out = try { block() } catch (t: Exception) {
        Outcome(false, "${t.javaClass.simpleName}: ${t.message}")
    }
    return DownloadStep(name, out.ok, out.detail, System.currentTimeMillis() - started)
}

/** 读上限 1 MB；取不到流或读失败时返回 null。 */
private fun readBody(conn: HttpURLConnection): ByteArray? {
    // inputStream throws on error codes, so non-2xx bodies come from errorStream, which can be
    // null when there is no body; either failure returns null.
    val code = conn.responseCode
    val input = try {
        if (code in 200..299) conn.inputStream else conn.errorStream
    } catch (e: Exception) {
        null
    } ?: return null
    return try {
        input.use { stream ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8 * 1024)
            var total = 0
            // The cap is checked before each read of up to 8 KB, so the result can exceed 1 MB by
            // less than one buffer.
            while (total < MAX_BODY_BYTES) {
                val n = stream.read(buf)
                if (n <= 0) break
                out.write(buf, 0, n); total += n
            }
            out.toByteArray()
        }
    } catch (e: Exception) {
        null
    }
}

private const val TAG = "DlTest"
private const val USER_AGENT = "Example-Android-Updater"
private val API_HOST: String get() = URL(UpdateChecker.apiBase).host
private val HTTPS_PORT: Int get() = URL(UpdateChecker.apiBase).let { if (it.port > 0) it.port else it.defaultPort }
private val RELEASE_API: String get() = "${UpdateChecker.apiBase}/repos/${UpdateChecker.REPO}/releases/latest"
private const val TIMEOUT_MS = 8_000
private const val MAX_BODY_BYTES = 1 * 1024 * 1024
private const val PROBE_BYTES = 1024
/**
 * The group captures the quoted value after the key and allows whitespace around the colon.
 */
private val DOWNLOAD_URL_RE = Regex("\"browser_download_url\"\\s*:\\s*\"([^\"]+)\"")
