/*
 * Turns pasted share text into a ParsedLink holding media direct links, and saves chosen media to
 * the device. parse pulls the first URL out of the text, then tries the user's endpoint, then the
 * bundled endpoint (only in the Auto channel), and finally a per-platform scraper chosen by host.
 * Every stage reports failure as LinkParseException so the next stage can run. The scrapers share
 * fetch, requireOk and parseJson for size-capped GET requests, and build each item through
 * mediaOf, which normalizes the URL and derives its extension, kind and MIME type. Saving runs
 * request objects on the IO dispatcher; openBinary, copyBounded and downloadNameFor are internal
 * helpers kept for that path.
 */
package io.github.quademex.yichuan.data

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 短视频分享链接解析：分享文本 → 作品信息 + 直链 → 下载到本机。
 *
 * 渠道顺序：自定义接口 → 内置接口 → 各平台本地解析。
 * 网络请求都在 Dispatchers.IO 上执行。
 */
object LinkParser {

    private const val TAG = "LinkParse"

    // ——— 限额（防异常大包打爆内存 / 磁盘）———
    private const val MAX_TEXT_BYTES = 512 * 1024                 // 接口 JSON / 页面体
    /**
     * Declared as Long because 2 GiB is 2,147,483,648, one past Int.MAX_VALUE; copyBounded
     * compares a Long running total against it.
     */
    private const val MAX_VIDEO_BYTES = 2L * 1024 * 1024 * 1024   // 单视频 2GB
    /**
     * 32 MiB is 33,554,432 bytes, and it applies to every non-video kind, so Image and Animated
     * share it.
     */
    private const val MAX_IMAGE_BYTES = 32L * 1024 * 1024         // 单图 / 动图 32MB
    /**
     * Shared by fetch and openBinary.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    /**
     * Used only by fetch for pages and API text; binary downloads get the longer read timeout
     * below.
     */
    private const val READ_TIMEOUT_MS = 15_000
    /** 大文件下载的读超时：大视频单块读可能久，不能用 15 秒。 */
    private const val DOWNLOAD_READ_TIMEOUT_MS = 30_000

    // ——— UA / Referer ———
    private const val UA_MOBILE =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
    /**
     * Used for every Bilibili request and as the second attempt in the Kuaishou and Xiaohongshu
     * loops.
     */
    private const val UA_DESKTOP =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    /** 抖音图文 SEO 页用的爬虫 UA。 */
    private const val UA_SPIDER = "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)"
    /**
     * Sent on both Bilibili API calls, and also the default download Referer for Bilibili in
     * openBinary and refererForMedia.
     */
    private const val BILI_REFERER = "https://www.bilibili.com/"

    // ——— 内置解析接口（GET <endpoint><urlEncoded(分享URL)>）；系统属性 yichuan.linkparse.endpoint 可改指本机 ———
    internal val BUNDLED_PARSE_ENDPOINT: String
        get() = System.getProperty("yichuan.linkparse.endpoint", "http://203.0.113.1/video-crack/v2/parse?content=")

    /**
     * 从一段复制/分享来的文本里提取第一个 http(s) 链接，
     * 去掉 [URL_TAIL_CHARS] 中的尾随字符；结果不含 :// 时返回 null。
     */
    fun extractUrl(text: String): String? {
        // find returns only the first match. The character class admits ")", "]", "." and similar,
        // so a link followed by prose punctuation is first matched with that punctuation.
        val raw = URL_RE.find(text)?.value ?: return null
        return raw.trimEnd(*URL_TAIL_CHARS.toCharArray()).takeIf { it.contains("://") }
    }

    /** 按域名判定平台；未知域名仍返回 [LinkPlatform.Unknown]，由调用方决定是否尝试。 */
    fun detectPlatform(url: String): LinkPlatform {
        // hostOf yields "?" for an unparseable URL, which matches no domain and so ends up
        // Unknown.
        val host = hostOf(url).lowercase()
        return when {
            // hostMatches accepts the exact domain or any subdomain: "v.douyin.com" matches, while
            // "notdouyin.com" does not because a leading dot is required.
            host.hostMatches("douyin.com", "iesdouyin.com") -> LinkPlatform.Douyin
            host.hostMatches("kuaishou.com", "gifshow.com", "chenzhongtech.com") -> LinkPlatform.Kuaishou
            host.hostMatches("xiaohongshu.com", "xhslink.com") -> LinkPlatform.Xiaohongshu
            host.hostMatches("bilibili.com", "b23.tv", "bili2233.cn") -> LinkPlatform.Bilibili
            else -> LinkPlatform.Unknown
        }
    }

    /**
     * 解析分享文本 → 作品信息 + 直链。IO 线程跑。
     * 顺序：自定义接口 → 内置接口 → 各平台本地解析。
     * 失败抛 [LinkParseException]（携分类结构化错误）。
     *
     * @param customEndpoint 设置里填的解析接口，非空时优先使用。
     * @param channel 渠道开关。
     */
    suspend fun parse(
        rawText: String,
        customEndpoint: String? = null,
        channel: ParseChannel = ParseChannel.Auto,
        context: Context? = null,
    ): ParsedLink = withContext(Dispatchers.IO) {
        // Without a link nothing goes over the network; the result is UNSUPPORTED straight away.
        val url = extractUrl(rawText)
            ?: throw LinkParseException(LinkErrorKind.UNSUPPORTED, "没找到链接，请把整条分享内容贴进来")
        // Computed once up front because only the native stage at the end uses it.
        val platform = detectPlatform(url)
        // The user endpoint is tried whatever the channel. Only LinkParseException is caught and
        // logged before falling through; any other exception escapes parse.
        if (!customEndpoint.isNullOrBlank()) {
            try {
                // trim keeps pasted whitespace out of the request URL, and the default
                // upgradeScheme turns an http endpoint into https.
                return@withContext parseCustom(customEndpoint.trim(), url)
            } catch (e: LinkParseException) {
                Log.i(TAG, "custom: ${e.message}")
            }
        }
        // Only the Auto channel uses the bundled endpoint; any other channel value goes from the
        // user endpoint straight to native parsing.
        if (channel == ParseChannel.Auto) {
            try {
                // upgradeScheme = false keeps the bundled endpoint's scheme exactly as configured
                // instead of forcing https.
                return@withContext parseCustom(BUNDLED_PARSE_ENDPOINT, url, upgradeScheme = false)
            } catch (e: LinkParseException) {
                Log.i(TAG, "bundled: ${e.message}")
            }
        }
        // Last stage, so its exceptions propagate to the caller unchanged.
        parseNative(platform, url, context)
    }

    /** 各平台本地直解（渠道末级兜底）。未知域名 → Unsupported。 */
    internal suspend fun parseNative(platform: LinkPlatform, url: String, context: Context?): ParsedLink =
        when (platform) {
            // Each branch either returns a result or throws LinkParseException.
            LinkPlatform.Douyin -> parseDouyin(url)
            LinkPlatform.Kuaishou -> parseKuaishou(url)
            LinkPlatform.Xiaohongshu -> parseXiaohongshu(url)
            LinkPlatform.Bilibili -> parseBilibili(url)
            // The host is shown in the message; hostOf gives "?" when it cannot be parsed.
            LinkPlatform.Unknown -> throw LinkParseException(
                LinkErrorKind.UNSUPPORTED,
                "认不出这个平台（${hostOf(url)}）。支持抖音 / 快手 / 小红书 / B站",
            )
        }

    /**
     * 把解析结果保存到本机，返回保存名（供 toast）。
     * 有视频只存视频，否则存全部图片 / 动图。
     */
    suspend fun saveToDownloads(context: Context, parsed: ParsedLink): String {
        // The first Video entry wins, and only that one file is saved, with seq 0 so the name
        // carries no sequence suffix.
        val video = parsed.media.firstOrNull { it.kind == MediaKind.Video }
        return if (video != null) saveMedia(context, parsed, video, 0) else saveAllVisuals(context, parsed)
    }

    /** 下载单条媒体；[seq] 用于文件名序号。 */
    suspend fun saveMedia(context: Context, parsed: ParsedLink, media: ParsedMedia, seq: Int = 0): String =
        withContext(Dispatchers.IO) {
            // The request object is built and invoked on the IO dispatcher; its String result is
            // passed back as the saved name.
            LinkSaveMediaRequest(media, context, parsed, seq)()
        }

    /** 把整条作品的图片 / 动图全部保存（无视频时「整条下载」的走法）。 */
    suspend fun saveAllVisuals(context: Context, parsed: ParsedLink): String =
        withContext(Dispatchers.IO) {
            // Same pattern as saveMedia, used when the result has no video.
            LinkSaveAllVisualsRequest(parsed, context)()
        }

    /** 有界流式拷贝：累计超上限即中止抛错。 */
    internal fun copyBounded(input: InputStream, out: OutputStream, kind: MediaKind) {
        // Only Video gets the 2 GiB cap; Image and Animated both fall into the 32 MiB branch.
        val limit = if (kind == MediaKind.Video) MAX_VIDEO_BYTES else MAX_IMAGE_BYTES
        // A 64 KiB buffer; the limit is checked per chunk, not per byte.
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            // -1 is end of stream; a zero-length read is also treated as the end.
            if (n <= 0) break
            // Example: for an image, after 512 full chunks the total is exactly 33,554,432, which
            // is allowed; the 513th chunk brings it to 33,619,968 and throws.
            total += n
            // The check comes before write, so the chunk that crosses the limit is never written.
            // Bytes written earlier stay in out, and neither stream is closed here.
            if (total > limit) {
                throw LinkParseException(
                    LinkErrorKind.PARSE_FAILED,
                    if (kind == MediaKind.Video) "视频超过体积上限" else "图片超过体积上限",
                )
            }
            out.write(buf, 0, n)
        }
    }

    /** 从媒体 URL 猜扩展名 + mime（文件名 / mime 都靠它）。 */
    private fun mediaOf(kindHint: MediaKind, rawUrl: String): ParsedMedia {
        // Normalized first so extension detection and the stored URL both see the https form.
        val url = normalizeUrl(rawUrl)
        val ext = extFromUrl(url, kindHint)
        val isGif = ext == "gif"
        // A Video hint always stays Video. For other hints a gif extension makes it Animated, and
        // everything else is Image.
        val kind = when {
            kindHint == MediaKind.Video -> MediaKind.Video
            isGif -> MediaKind.Animated
            else -> MediaKind.Image
        }
        // Extra note for gif and webp; other formats get an empty string.
        val fmt = when {
            isGif -> "动图，将保存为原格式"
            ext == "webp" -> "WebP 格式，将保存为原格式"
            else -> ""
        }
        return ParsedMedia(kind, url, ext, mimeForMedia(ext, kind), fmt)
    }

    /** 从 URL 看出扩展名；取不到按 hint 兜底。 */
    private fun extFromUrl(url: String, kindHint: MediaKind): String {
        // Lowercased so ".MP4" or ".JPG" still match.
        val lower = url.lowercase()
        val list = if (kindHint == MediaKind.Video) {
            listOf("mp4", "m4v", "mov", "flv", "f4v")
        } else {
            listOf("gif", "webp", "png", "heic", "avif", "jpeg", "jpg")
        }
        for (e in list) {
            if (lower.contains(".$e")) return e
        }
        // Fallback when no known extension appears: mp4 for video and jpg for images.
        return if (kindHint == MediaKind.Video) "mp4" else "jpg"
    }

    /**
     * f4v has no entry of its own, so it falls through to the kind default of video/mp4.
     */
    private fun mimeForMedia(ext: String, kind: MediaKind): String = when (ext) {
        "mp4", "m4v" -> "video/mp4"
        "mov" -> "video/quicktime"
        "flv" -> "video/x-flv"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "png" -> "image/png"
        "avif" -> "image/avif"
        "heic" -> "image/heic"
        "jpeg", "jpg" -> "image/jpeg"
        else -> if (kind == MediaKind.Video) "video/mp4" else "image/jpeg"
    }

    /** 各平台下载媒体时带的 Referer。 */
    internal fun refererForMedia(platform: LinkPlatform): String? = when (platform) {
        // Unknown returns null. openBinary then sets a Referer only if the platform is Bilibili,
        // so Unknown downloads go without one.
        LinkPlatform.Bilibili -> BILI_REFERER
        LinkPlatform.Douyin -> "https://www.douyin.com/"
        LinkPlatform.Kuaishou -> "https://www.kuaishou.com/"
        LinkPlatform.Xiaohongshu -> "https://www.xiaohongshu.com/"
        LinkPlatform.Unknown -> null
    }

    // ——— B 站：BV 号 → view 接口拿 cid → playurl 单段直链 ———

    private fun parseBilibili(url: String): ParsedLink {
        // A BV id is "BV" plus exactly 10 letters or digits; full-length links contain it
        // directly.
        val bvid = BVID_RE.find(url)?.value
            ?: run {
                Log.i(TAG, "")
                // Short links carry no BV id. fetch follows redirects, the final URL is searched
                // first and the page body second, and a non-2xx status fails as NETWORK.
                val resp = requireOk(fetch(url, UA_DESKTOP, BILI_REFERER, null), "")
                (BVID_RE.find(resp.finalUrl)?.value ?: BVID_RE.find(resp.body)?.value)
                    ?: throw LinkParseException(LinkErrorKind.PARSE_FAILED, "跳转后没找到 BV 号（${hostOf(resp.finalUrl)}")
            }
        Log.i(TAG, "bilibili: bvid=$bvid")

        // The view API supplies title, cover, owner and the cid that the play-URL call needs.
        val viewBody = requireOk(
            fetch(
                "https://api.bilibili.com/x/web-interface/view?bvid=$bvid",
                UA_DESKTOP, BILI_REFERER, "application/json",
            ),
            "",
        ).body
        val viewJson = parseJson(viewBody, "")
        // A -404 code is reported as NOT_FOUND; any other reply without data becomes PARSE_FAILED
        // carrying the code and message.
        if (viewJson.optInt("code") == -404) {
            throw LinkParseException(LinkErrorKind.NOT_FOUND, "B站视频不存在或已删除")
        }
        val data = viewJson.optJSONObject("data")
            ?: throw LinkParseException(
                LinkErrorKind.PARSE_FAILED,
                "${viewJson.optInt("code")} ${viewJson.optString("message")}",
            )
        val rawTitle = data.optString("title")
        // With a blank title the BV id is used, so downloadNameFor always gets a non-empty base.
        val title = rawTitle.ifBlank { bvid }
        val cover = data.optString("pic")
        val author = data.optJSONObject("owner")?.optString("name").orEmpty()
        // A missing cid reads as 0 and is rejected by the next check, before the second request.
        val cid = data.optLong("cid", 0L)
        Log.i(TAG, "bilibili: cid=$cid title=${title.length}字 cover=${cover.isNotEmpty()}")
        if (cid <= 0L) throw LinkParseException(LinkErrorKind.PARSE_FAILED, "")

        // The query values are sent as fixed; of the reply only data.durl[0].url is read, so only
        // the first segment of the list is used.
        val playBody = requireOk(
            fetch(
                "https://api.bilibili.com/x/player/playurl?bvid=$bvid&cid=$cid" +
                    "&qn=64&fnval=0&platform=html5",
                UA_DESKTOP, BILI_REFERER, "application/json",
            ),
            "",
        ).body
        val playJson = parseJson(playBody, "")
        // Any missing level in the chain collapses to an empty string, which the blank check below
        // turns into PARSE_FAILED.
        val direct = playJson.optJSONObject("data")?.optJSONArray("durl")
            ?.optJSONObject(0)?.optString("url").orEmpty()
        if (direct.isBlank()) {
            throw LinkParseException(
                LinkErrorKind.PARSE_FAILED,
                "B站播放地址缺 data.durl[0].url（code=${playJson.optInt("code")} ${playJson.optString("message")}",
            )
        }
        val videoUrl = normalizeUrl(direct)
        Log.i(TAG, "bilibili: 直链 host=${hostOf(videoUrl)} len=${videoUrl.length}")
        // cover is normalized but may stay empty when the API gave no pic.
        return ParsedLink(
            platform = LinkPlatform.Bilibili, title = title, author = author,
            media = listOf(mediaOf(MediaKind.Video, videoUrl)),
            cover = normalizeUrl(cover),
        )
    }

    // ——— 抖音：aweme_id → 分享页 _ROUTER_DATA → 图文 SEO 页 → 公开接口 ———

    private suspend fun parseDouyin(url: String): ParsedLink {
        // The two regex alternatives fill different groups, and firstGroup takes the non-empty
        // one: ".../video/7123456789" fills group 1, and "?modal_id=7123456789" fills group 2.
        val awemeId = AWEME_ID_RE.find(url).firstGroup()
            ?: run {
                Log.i(TAG, "")
                val resp = requireOk(fetch(url, UA_MOBILE, "https://www.douyin.com/", null), "")
                // After redirects the final URL is searched first, then the body for a quoted
                // "aweme_id":"digits" pair; if neither has it, the result is NOT_FOUND.
                AWEME_ID_RE.find(resp.finalUrl).firstGroup()
                    ?: AWEME_ID_IN_BODY_RE.find(resp.body)?.groupValues?.get(1)
                    ?: throw LinkParseException(
                        LinkErrorKind.NOT_FOUND,
                        "短链没跳到视频页（${hostOf(resp.finalUrl)}），多半已失效，请在抖音里重新复制分享链接",
                    )
            }
        Log.i(TAG, "douyin: aweme_id=$awemeId")

        // Three strategies run in order. runCatching catches any exception, logs it and moves on,
        // and the first success returns at once.
        runCatching { douyinFromSharePage(awemeId, "video") }
            .onFailure { Log.i(TAG, "${it.javaClass.simpleName}: ${it.message}") }
            .getOrNull()?.let { return it }

        // Second strategy, the note page fetched with the crawler User-Agent; it is reached only
        // when the video share page failed.
        runCatching { douyinFromNoteSeo(awemeId) }
            .onFailure { Log.i(TAG, "douyin: 图文 SEO 页失败（${it.javaClass.simpleName}: ${it.message}") }
            .getOrNull()?.let { return it }

        // Final fallback; its exceptions are not caught here and leave parseDouyin.
        return douyinFromItemInfo(awemeId)
    }

    /** 分享页里的 _ROUTER_DATA → 作品条目。 */
    private fun douyinFromSharePage(awemeId: String, kind: String): ParsedLink {
        // kind becomes a path segment; the only caller passes "video".
        val body = requireOk(
            fetch(
                "https://www.iesdouyin.com/share/$kind/$awemeId/",
                UA_MOBILE, "https://www.douyin.com/", "text/html",
            ),
            "",
        ).body
        val router = extractRouterJson(body)
            ?: throw LinkParseException(LinkErrorKind.PARSE_FAILED, "抖音分享页里没有 _ROUTER_DATA")
        // The item can sit at any depth of the router JSON, hence the recursive search.
        val item = deepFindDouyinItem(router)
            ?: throw LinkParseException(LinkErrorKind.PARSE_FAILED, "抖音分享页里没有 item_list")
        Log.i(TAG, kind)
        return mapDouyinItem(item, awemeId)
    }

    // ——— 图文 SEO 页：ld+json 的 image 就是整组图片直链 ———

    private fun douyinFromNoteSeo(awemeId: String): ParsedLink {
        val body = requireOk(
            fetch(
                "https://www.iesdouyin.com/share/note/$awemeId/",
                UA_SPIDER, "https://www.douyin.com/", "text/html",
            ),
            "",
        ).body
        val article = extractLdJsonArticle(body)
            ?: throw LinkParseException(LinkErrorKind.PARSE_FAILED, "抖音图文页里没有 ld+json 结构化数据")
        // Parsing the page for ld+json only gives image URLs; a video post therefore fails here
        // with PARSE_FAILED.
        val images = ldJsonImages(article)
        if (images.isEmpty()) {
            throw LinkParseException(
                LinkErrorKind.PARSE_FAILED,
                "抖音这条作品里没有图片地址（可能是视频作品，或页面又改版了）",
            )
        }
        // headline is preferred, then description, then the aweme id as the title.
        val desc = article.optString("headline").ifBlank { article.optString("description") }
        val author = article.optJSONObject("author")?.optString("name").orEmpty()
        Log.i(TAG, "${images.size}")
        // Image URLs are already normalized by ldJsonImages, so the first one serves as cover
        // directly.
        return ParsedLink(
            platform = LinkPlatform.Douyin, title = desc.ifBlank { awemeId }, author = author,
            media = images.map { mediaOf(MediaKind.Image, it) },
            cover = images.first(),
        )
    }

    /** 页面里第一个 @type 为 Article 的 ld+json 块。 */
    private fun extractLdJsonArticle(body: String): JSONObject? {
        // (?is) makes the match case-insensitive and lets "." cross newlines; the lazy (.*?) stops
        // at the first closing script tag after each opening one.
        val scriptRe = Regex("(?is)<script[^>]*type\\s*=\\s*[\"']application/ld\\+json[\"'][^>]*>(.*?)</script>")
        for (m in scriptRe.findAll(body)) {
            val raw = m.groupValues.getOrNull(1)?.trim().orEmpty()
            if (raw.isEmpty()) continue
            // Blocks that do not parse as a JSON object, top-level arrays included, are skipped
            // rather than failing the whole search.
            val obj = runCatching { JSONObject(raw) }.getOrNull() ?: continue
            // The @type comparison ignores case, and the first Article block wins.
            if (obj.optString("@type").equals("article", ignoreCase = true)) return obj
        }
        return null
    }

    /** ld+json 的 image 字段：字符串、数组（字符串或 {url}）或 {url}。 */
    private fun ldJsonImages(article: JSONObject): List<String> {
        val out = ArrayList<String>()
        fun add(raw: String) {
            val v = raw.trim()
            // The http check runs on the raw value, so protocol-relative "//" entries are dropped
            // here, not upgraded.
            if (v.startsWith("http")) out.add(normalizeUrl(unescape(v)))
        }
        when (val image = article.opt("image")) {
            is String -> add(image)
            is JSONArray -> for (i in 0 until image.length()) {
                when (val item = image.opt(i)) {
                    is String -> add(item)
                    is JSONObject -> add(item.optString("url"))
                }
            }
            is JSONObject -> add(image.optString("url"))
        }
        // distinct keeps the first occurrence, so the page's image order is preserved.
        return out.distinct()
    }

    // ——— 公开接口兜底 ———

    private fun douyinFromItemInfo(awemeId: String): ParsedLink {
        val body = requireOk(
            fetch(
                "https://www.iesdouyin.com/web/api/v2/aweme/iteminfo/?item_ids=$awemeId",
                UA_MOBILE, "https://www.douyin.com/", "application/json",
            ),
            "",
        ).body
        // An empty body is reported as NOT_FOUND instead of a JSON parse error.
        if (body.isBlank()) {
            throw LinkParseException(
                LinkErrorKind.NOT_FOUND,
                "抖音这条没解析出来：分享页里没找到作品，兜底的公开接口也已下线。可以重新复制一次分享链接再试，或在设置 → 高级功能 → 解析接口 里填一个可用的接口",
            )
        }
        // A missing item_list leads to the PARSE_FAILED branch below; an empty one means
        // NOT_FOUND.
        val list = parseJson(body, "").optJSONArray("item_list")
        if (list != null && list.length() == 0) {
            throw LinkParseException(LinkErrorKind.NOT_FOUND, "视频不存在或已设为私密")
        }
        val item = list?.optJSONObject(0)
            ?: throw LinkParseException(
                LinkErrorKind.PARSE_FAILED,
                "抖音信息接口没有返回内容（接口已下线），可在设置里改填自定义解析接口",
            )
        return mapDouyinItem(item, awemeId)
    }

    /** 抖音作品条目 → 结果：有播放地址取视频（playwm→play），否则取图集。 */
    private fun mapDouyinItem(item: JSONObject, awemeId: String): ParsedLink {
        val video = item.optJSONObject("video")
        val playAddr = video?.optJSONObject("play_addr")
        // Only the first entry of url_list is used.
        val playUrl = playAddr?.optJSONArray("url_list")?.optString(0).orEmpty()
        // The chain moves on only when an object or array is absent: org.json's optString(0)
        // returns "" rather than null for an empty array, and that "" ends the chain. A blank
        // cover is later replaced by the first media URL.
        val cover = item.optJSONObject("cover")?.optJSONArray("url_list")?.optString(0)
            ?: video?.optJSONObject("cover")?.optJSONArray("url_list")?.optString(0)
            ?: playAddr?.optString("uri")
            ?: ""
        val author = item.optJSONObject("author")?.optString("nickname").orEmpty()
        val desc = item.optString("desc")

        // A playable video takes precedence; the image gallery is read only when play_addr has no
        // URL.
        val media = if (playUrl.isNotBlank()) {
            // Plain substring replacement over the whole URL: ".../playwm/?video_id=1" becomes
            // ".../play/?video_id=1".
            val noMark = playUrl.replace("playwm", "play")
            val videoUrl = normalizeUrl(noMark)
            Log.i(TAG, "douyin: 直链 host=${hostOf(videoUrl)} len=${videoUrl.length}${noMark != playUrl}")
            listOf(mediaOf(MediaKind.Video, videoUrl))
        } else {
            // Without a video or any image the item cannot be downloaded, so it fails as
            // PARSE_FAILED.
            val images = douyinImageUrls(item)
            if (images.isEmpty()) {
                throw LinkParseException(
                    LinkErrorKind.PARSE_FAILED,
                    "抖音这条作品里没有可下载的视频或图片（可能是直播、广告或接口改版）",
                )
            }
            Log.i(TAG, "douyin: 图文 ${images.size}")
            images.map { mediaOf(MediaKind.Image, it) }
        }
        // A blank desc falls back to the aweme id.
        val title = desc.ifBlank {
            (if (media.first().kind == MediaKind.Video) "" else "") + awemeId
        }
        return ParsedLink(
            platform = LinkPlatform.Douyin, title = title, author = author,
            media = media,
            cover = normalizeUrl(cover.ifBlank { media.first().url }),
        )
    }

    /** 图集直链：先看 images[].url_list，没有再看 image_post_info.images[].display_image。 */
    private fun douyinImageUrls(item: JSONObject): List<String> {
        val out = ArrayList<String>()
        // Entries that are not objects, or whose picked value is blank, are skipped.
        fun collect(arr: JSONArray?, pick: (JSONObject) -> String) {
            if (arr == null) return
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val v = pick(obj)
                if (v.isNotBlank()) out.add(normalizeUrl(unescape(v)))
            }
        }
        // images[].url_list[0] is tried first; image_post_info is consulted only when that
        // collected nothing.
        collect(item.optJSONArray("images")) { it.optJSONArray("url_list")?.optString(0).orEmpty() }
        if (out.isEmpty()) {
            collect(item.optJSONObject("image_post_info")?.optJSONArray("images")) { obj ->
                obj.optJSONObject("display_image")?.optJSONArray("url_list")?.optString(0).orEmpty()
            }
        }
        // distinct removes URLs repeated across entries while keeping their order.
        return out.distinct()
    }

    /** 分享页里 `_ROUTER_DATA` 后面那段 JSON（到 </script> 为止）。 */
    private fun extractRouterJson(body: String): JSONObject? {
        // The marker can appear anywhere. The JSON is taken to start at the first "{" after it and
        // to end at the next closing script tag after that.
        val marker = body.indexOf("_ROUTER_DATA")
        if (marker < 0) return null
        val start = body.indexOf('{', marker)
        if (start < 0) return null
        // takeIf rejects a position that is not after start; without a closing tag the slice runs
        // to the end of the body.
        val end = body.indexOf("</script>", start).takeIf { it > start }
        // For "window._ROUTER_DATA = {...};</script>" this yields "{...}". A parse failure returns
        // null and not an exception.
        val raw = body.substring(start, end ?: body.length).trim().removeSuffix(";")
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /** 在 JSON 树里找第一个 item_list[0]，最多下探 8 层。 */
    private fun deepFindDouyinItem(node: Any?, depth: Int = 0): JSONObject? {
        // The root is depth 0, so nodes at depths 0 through 8 are inspected, and deeper ones are
        // ignored.
        if (node == null || depth > 8) return null
        when (node) {
            is JSONObject -> {
                // A node's own item_list is checked before its children; children are searched
                // depth-first in key order.
                node.optJSONArray("item_list")?.optJSONObject(0)?.let { return it }
                for (key in node.keys()) {
                    deepFindDouyinItem(node.opt(key), depth + 1)?.let { return it }
                }
            }
            is JSONArray -> for (i in 0 until node.length()) {
                deepFindDouyinItem(node.opt(i), depth + 1)?.let { return it }
            }
        }
        return null
    }

    // ——— 快手：页面里直取 srcNoMark / photoUrl ———

    private fun parseKuaishou(url: String): ParsedLink {
        // 移动、桌面两套 UA 各试一次，拿到直链就停。
        var html = ""
        var srcNoMark = ""
        for (ua in listOf(UA_MOBILE, UA_DESKTOP)) {
            // Kuaishou pages are fetched with no Referer.
            val resp = fetch(url, ua, null, "text/html")
            // A non-2xx reply on the mobile attempt throws at once, so the desktop UA is tried
            // only after a 2xx page lacking the link.
            requireOk(resp, "")
            html = resp.body
            // srcNoMark is preferred over photoUrl. The capture ends at the next quote, so escapes
            // such as \/ remain until unescape below.
            srcNoMark = KS_SRC_NO_MARK_RE.find(html)?.groupValues?.get(1)
                ?: KS_PHOTO_URL_RE.find(html)?.groupValues?.get(1).orEmpty()
            Log.i(TAG, "kuaishou: ${if (ua == UA_MOBILE) "" else ""} UA html=${html.length}" +
                "${srcNoMark.isNotEmpty()}")
            // html and srcNoMark keep the values from the attempt that succeeded, which the title
            // and media below use.
            if (srcNoMark.isNotEmpty()) break
        }
        if (srcNoMark.isBlank()) {
            throw LinkParseException(LinkErrorKind.PARSE_FAILED, "快手页面里没有 srcNoMark / photoUrl（可能要验证码，或页面改版）")
        }
        val videoUrl = normalizeUrl(unescape(srcNoMark))
        Log.i(TAG, "kuaishou: 直链 host=${hostOf(videoUrl)} len=${videoUrl.length}")
        // Uses the first title element of the page; entities are unescaped and whitespace trimmed.
        val rawTitle = TITLE_RE.find(html)?.groupValues?.get(1)?.let { unescape(it).trim() }
        val title = if (rawTitle.isNullOrBlank()) "" else rawTitle
        return ParsedLink(
            platform = LinkPlatform.Kuaishou, title = title, author = "",
            media = listOf(mediaOf(MediaKind.Video, videoUrl)), cover = "",
        )
    }

    // ——— 小红书：笔记页里取 urlDefault / masterUrl 或 imageList ———

    private fun parseXiaohongshu(url: String): ParsedLink {
        // 两套 UA 各试一次。先把整段 imageList 摘掉再搜视频键；
        // 没有视频时，图集从 imageList 段里取。
        var html = ""
        var imageUrls: List<String> = emptyList()
        var videoUrl = ""
        for (ua in listOf(UA_MOBILE, UA_DESKTOP)) {
            val resp = fetch(url, ua, null, "text/html")
            // As with Kuaishou, a non-2xx reply on the first UA aborts without trying the second.
            requireOk(resp, "小红书笔记页")
            html = resp.body
            // Image entries carry the same urlDefault and masterUrl keys used for video, so the
            // imageList span is cut out before searching. Otherwise an image URL could be taken as
            // the video.
            val listRange = imageListRange(html)
            val pageWithoutImageList = listRange?.let { html.removeRange(it) } ?: html
            videoUrl = XHS_URL_DEFAULT_RE.find(pageWithoutImageList)?.groupValues?.get(1)
                ?: XHS_MASTER_URL_RE.find(pageWithoutImageList)?.groupValues?.get(1).orEmpty()
            // Images are read only when no video was found and the span could be bracketed.
            imageUrls = if (videoUrl.isEmpty() && listRange != null) {
                xhsImageUrls(html.substring(listRange))
            } else {
                emptyList()
            }
            Log.i(TAG, "${if (ua == UA_MOBILE) "" else ""} UA html=${html.length}" +
                "${videoUrl.isNotEmpty()}${imageUrls.size}")
            // Stops on the first attempt that produced either a video or at least one image.
            if (videoUrl.isNotEmpty() || imageUrls.isNotEmpty()) break
        }

        val media = if (videoUrl.isNotEmpty()) {
            listOf(mediaOf(MediaKind.Video, normalizeUrl(unescape(videoUrl))))
        } else {
            if (imageUrls.isEmpty()) {
                throw LinkParseException(LinkErrorKind.PARSE_FAILED, "小红书页面里既没有视频也没有图片列表（可能要登录，或笔记已删）")
            }
            imageUrls.map { mediaOf(MediaKind.Image, it) }
        }
        Log.i(TAG, "${media.size}${media.first().kind} host=${hostOf(media.first().url)}")

        val rawTitle = TITLE_RE.find(html)?.groupValues?.get(1)?.let { unescape(it).trim() }
        val title = if (rawTitle.isNullOrBlank()) {
            if (media.first().kind == MediaKind.Video) "" else ""
        } else {
            rawTitle
        }
        // The cover is the first media URL, which for a video note is the video link itself.
        return ParsedLink(
            platform = LinkPlatform.Xiaohongshu, title = title, author = "",
            media = media, cover = media.first().url,
        )
    }

    /** 笔记页 `"imageList":[...]` 的区间（含两端括号，跳过 JSON 字符串里的括号字符）。 */
    private fun imageListRange(html: String): IntRange? {
        val start = html.indexOf("\"imageList\"")
        if (start < 0) return null
        // The scan starts at the first "[" after the key.
        val open = html.indexOf('[', start + "\"imageList\"".length)
        if (open < 0) return null
        var depth = 0
        var inStr = false
        var esc = false
        // Example: for "imageList":[{"u":"a]b"},[1]] the "]" inside the string is ignored, depth
        // goes 1, 2, 1, and then 0 at the final bracket, so the span includes both outer brackets.
        // If the brackets never balance, the result is null.
        for (i in open until html.length) {
            val c = html[i]
            if (inStr) {
                when {
                    // A backslash makes the next character inert, so an escaped quote does not end
                    // the string.
                    esc -> esc = false
                    c == '\\' -> esc = true
                    c == '"' -> inStr = false
                }
                continue
            }
            when (c) {
                '"' -> inStr = true
                '[' -> depth++
                ']' -> if (--depth == 0) return open..i
            }
        }
        return null
    }

    /** 一组图片的直链：urlDefault 优先，一个都没有再取 masterUrl，去重。 */
    private fun xhsImageUrls(imageListJson: String): List<String> {
        fun collect(re: Regex): List<String> {
            val out = ArrayList<String>()
            var from = 0
            while (from < imageListJson.length) {
                val m = re.find(imageListJson, from) ?: break
                val v = m.groupValues.getOrNull(1).orEmpty()
                if (v.isNotBlank()) out.add(normalizeUrl(unescape(v)))
                // The search resumes one past the end of the match, so every occurrence is visited
                // once and in order.
                from = m.range.last + 1
            }
            return out
        }
        // The choice is made for the whole list and not per image: if any urlDefault exists, no
        // masterUrl is used at all.
        return collect(XHS_URL_DEFAULT_RE).ifEmpty { collect(XHS_MASTER_URL_RE) }.distinct()
    }

    // ——— 自定义接口（约定：GET <endpoint><urlEncoded(分享URL)> → 直链）———

    /** 返回体是 JSON 时取直链 / 图片列表及标题等字段，否则取第一行非空文本当直链。 */
    internal fun parseCustom(base: String, url: String, upgradeScheme: Boolean = true): ParsedLink {
        val encoded = URLEncoder.encode(url, Charsets.UTF_8.name())
        val full = (if (upgradeScheme) normalizeUrl(base) else base) + encoded
        Log.i(TAG, "custom: host=${hostOf(base)}")
        val body = requireOk(
            fetch(full, UA_MOBILE, null, "application/json, text/plain, */*"),
            "",
        ).body.trim()
        if (body.isEmpty()) {
            throw LinkParseException(LinkErrorKind.PARSE_FAILED, "自定义接口返回了空内容")
        }
        val platform = detectPlatform(url)
        // A leading byte-order mark is removed after the trim so the "{" test below can still see
        // the object.
        val text = body.trimStart('\uFEFF')
        // Only a JSON object takes this branch; a top-level array falls to the plain-text branch
        // and fails its http check.
        if (text.startsWith("{")) {
            val json = parseJson(text, "")
            val direct = pickDirectUrl(json)
            // Images are looked up only when there is no direct link, so a direct link always
            // produces a single video result.
            val images = if (direct.isBlank()) pickImageUrls(json) else emptyList()
            if (direct.isBlank() && images.isEmpty()) {
                // The message is looked up under message, then msg, then data.msg, and appended to
                // the error when present.
                val msg = json.optString("message").ifBlank { json.optString("msg") }
                    .ifBlank { json.optJSONObject("data")?.optString("msg").orEmpty() }
                throw LinkParseException(
                    LinkErrorKind.PARSE_FAILED,
                    "接口没给直链" + (if (msg.isNotBlank()) msg else ""),
                )
            }
            val media = if (direct.isNotBlank()) {
                listOf(mediaOf(MediaKind.Video, normalizeUrl(direct.trim())))
            } else {
                images.map { mediaOf(MediaKind.Image, it) }
            }
            val first = media.first()
            Log.i(TAG, "custom: JSON 结果 ${media.size}${first.kind} host=${hostOf(first.url)}")
            // An empty cover stays empty after normalizing and is then replaced by the first media
            // URL.
            val cover = normalizeUrl(pickText(json, "cover", "cover_url"))
            val title = pickText(json, "title", "desc").ifBlank {
                if (first.kind == MediaKind.Video) "" else ""
            }
            val author = pickText(json, "author", "nickname", "name")
            return ParsedLink(
                platform = platform, title = title, author = author,
                media = media, cover = cover.ifBlank { first.url },
            )
        }
        // In plain-text mode only the first non-blank line counts; it must start with "http" to be
        // accepted as a video link.
        val line = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        if (!line.startsWith("http")) {
            throw LinkParseException(
                LinkErrorKind.PARSE_FAILED,
                "自定义接口返回的不是直链（${line.take(40)}",
            )
        }
        val videoUrl = normalizeUrl(line)
        Log.i(TAG, "${hostOf(videoUrl)} len=${videoUrl.length}")
        return ParsedLink(
            platform = platform, title = "", author = "",
            media = listOf(mediaOf(MediaKind.Video, videoUrl)), cover = "",
        )
    }

    /** 自定义接口返回 JSON 里的直链字段。 */
    private fun pickDirectUrl(json: JSONObject): String {
        // Objects are checked in order: top level, data, data.video, video. Within each one the
        // keys follow CUSTOM_URL_KEYS, and the first value starting with http wins.
        val candidates = listOfNotNull(
            json,
            json.optJSONObject("data"),
            json.optJSONObject("data")?.optJSONObject("video"),
            json.optJSONObject("video"),
        )
        for (obj in candidates) {
            for (k in CUSTOM_URL_KEYS) {
                // optString of a nested object returns its JSON text, which starts with "{" and is
                // rejected. That is why a video key holding an object is reached through the
                // data.video or video candidates instead.
                val v = obj.optString(k).trim()
                if (v.startsWith("http")) return v
            }
        }
        return ""
    }

    /** JSON 里找 cover / title / author 等文本字段（顶层优先，再看 data）。 */
    private fun pickText(json: JSONObject, vararg keys: String): String {
        // Top level beats data. The first non-empty value is returned with no http check, so cover
        // may also be a relative or odd string.
        val candidates = listOfNotNull(json, json.optJSONObject("data"))
        for (obj in candidates) {
            for (k in keys) {
                val v = obj.optString(k).trim()
                if (v.isNotEmpty()) return v
            }
        }
        return ""
    }

    private fun pickImageUrls(json: JSONObject): List<String> {
        // Unlike pickDirectUrl, a top-level video object is not searched here.
        val candidates = listOfNotNull(
            json,
            json.optJSONObject("data"),
            json.optJSONObject("data")?.optJSONObject("video"),
        )
        for (obj in candidates) {
            for (k in CUSTOM_IMAGE_KEYS) {
                val arr = obj.optJSONArray(k) ?: continue
                val urls = ArrayList<String>()
                for (i in 0 until arr.length()) {
                    // String items are used as they are. Object items fall back through url, src
                    // and urlDefault, and anything else yields "" and is skipped.
                    val v = when (val item = arr.opt(i)) {
                        is String -> item
                        is JSONObject -> item.optString("url").ifBlank {
                            item.optString("src").ifBlank { item.optString("urlDefault") }
                        }
                        else -> ""
                    }.trim()
                    if (v.startsWith("http")) {
                        urls.add(normalizeUrl(unescape(v)))
                    }
                }
                // The first key whose array yields at least one http URL ends the whole search;
                // later keys and objects are not merged in.
                if (urls.isNotEmpty()) return urls.distinct()
            }
        }
        return emptyList()
    }

    // ——— HTTP ———

    private class Fetched(val code: Int, val body: String, val finalUrl: String)

    private fun fetch(url: String, userAgent: String, referer: String?, accept: String?): Fetched {
        var conn: HttpURLConnection? = null
        try {
            // A malformed URL throws MalformedURLException, which is an IOException and is
            // therefore reported as NETWORK below.
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = true // 自动跟随重定向，短链靠它跳到落地页
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                accept?.let { setRequestProperty("Accept", it) }
                referer?.let { setRequestProperty("Referer", it) }
            }
            // Reading responseCode sends the request and follows redirects.
            val code = conn.responseCode
            // Error bodies are read too; a null errorStream becomes "" in readLimited.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = readLimited(stream)
            // Short-link callers search this URL for ids after redirects have been followed.
            val finalUrl = conn.url?.toString().orEmpty()
            Log.i(
                TAG,
                "http: $code ${hostOf(url)}${hostOf(finalUrl)} bytes=${body.length}",
            )
            return Fetched(code, body, finalUrl)
        } catch (e: IOException) {
            Log.w(TAG, "http: ${hostOf(url)}${e.javaClass.simpleName}")
            throw LinkParseException(
                LinkErrorKind.NETWORK,
                "${hostOf(url)}${e.javaClass.simpleName}",
            )
        } finally {
            // Safe to disconnect here because the body has already been read fully into a String.
            conn?.disconnect()
        }
    }

    /**
     * 下载媒体用：移动 UA；给了 [referer] 就带上，否则只有 B 站补默认 Referer。
     * 返回配置好的连接（调用方流式读 + disconnect）。
     */
    internal fun openBinary(url: String, platform: LinkPlatform, referer: String? = null): HttpURLConnection {
        // Only configured, not connected. An explicit referer overrides the Bilibili default, and
        // other platforms without one send none.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = DOWNLOAD_READ_TIMEOUT_MS
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", UA_MOBILE)
        if (referer != null) {
            conn.setRequestProperty("Referer", referer)
        } else if (platform == LinkPlatform.Bilibili) {
            conn.setRequestProperty("Referer", BILI_REFERER)
        }
        return conn
    }

    /**
     * Any status outside 200..299 becomes a NETWORK error; the body is not inspected.
     */
    private fun requireOk(resp: Fetched, what: String): Fetched {
        if (resp.code !in 200..299) {
            Log.w(TAG, "$what: HTTP ${resp.code}")
            throw LinkParseException(LinkErrorKind.NETWORK, "$what${resp.code}")
        }
        return resp
    }

    /**
     * The read is capped at 524,288 bytes, and anything beyond is dropped silently with no error.
     * A truncated JSON reply then fails later in parseJson.
     */
    private fun readLimited(stream: InputStream?): String {
        if (stream == null) return ""
        val out = ByteArrayOutputStream(64 * 1024)
        val buf = ByteArray(16 * 1024)
        stream.use { input ->
            while (out.size() < MAX_TEXT_BYTES) {
                // Each read asks for at most the remaining allowance, so the output never exceeds
                // the cap: with 4,000 bytes left, only 4,000 are requested.
                val n = input.read(buf, 0, minOf(buf.size, MAX_TEXT_BYTES - out.size()))
                if (n <= 0) break
                out.write(buf, 0, n)
            }
        }
        // Always decoded as UTF-8 whatever the response declares; a multibyte character cut at the
        // cap decodes as a replacement character.
        return out.toByteArray().toString(Charsets.UTF_8)
    }

    /**
     * Any Throwable from the parser, not just JSONException, becomes PARSE_FAILED.
     */
    private fun parseJson(body: String, what: String): JSONObject = try {
        JSONObject(body)
    } catch (_: Throwable) {
        throw LinkParseException(LinkErrorKind.PARSE_FAILED, what)
    }

    /** 反转义 JSON 里的 \/ 和常见 HTML 实体，再去首尾空白。 */
    private fun unescape(raw: String): String =
        raw.replace("\\/", "/")
            .replace("\\u002F", "/", ignoreCase = true)
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .trim()

    /** 协议相对地址补 https:，http 直链一律升级为 https。 */
    private fun normalizeUrl(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return t
        if (t.startsWith("//")) return "https:$t"
        return if (t.startsWith("http://")) "https://" + t.removePrefix("http://") else t
    }

    /** 下载落地文件名：<标题>[-序号]-<时间戳>.<ext>。 */
    internal fun downloadNameFor(parsed: ParsedLink, media: ParsedMedia, seq: Int): String {
        // Illegal characters are replaced before trimming and cutting to 40 characters, so "a/b:c"
        // becomes "a_b_c". A blank result falls back to the platform label.
        val base = parsed.title.replace(ILLEGAL_NAME_RE, "_").trim().take(40).ifBlank { parsed.platform.label }
        // seq 0 adds nothing and seq 1 adds "-2". Title "cat", seq 1 and ext ".jpg" give
        // "cat-2-<millis>.jpg".
        val n = if (seq > 0) "-${seq + 1}" else ""
        return "$base$n-${System.currentTimeMillis()}.${media.ext.trimStart('.')}"
    }

    // ——— helpers ———

    internal fun hostOf(url: String): String =
        runCatching { URL(url).host.ifEmpty { "?" } }.getOrDefault("?")

    /**
     * An empty host never matches, which also covers hostOf's failure result.
     */
    private fun String.hostMatches(vararg domains: String): Boolean {
        if (isEmpty()) return false
        return domains.any { d -> this == d || this.endsWith(".$d") }
    }

    /**
     * Drops group 0, the whole match, and returns the first non-empty capture group, or null.
     */
    private fun MatchResult?.firstGroup(): String? =
        this?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }

    // ——— 正则 / 字段常量 ———

    private const val URL_TAIL_CHARS = ".,;:!?)]'"
    /**
     * ${'$'} puts a literal dollar sign into the raw-string character class.
     */
    private val URL_RE = Regex("""https?://[A-Za-z0-9\-._~:/?#\[\]@!${'$'}&'()*+,;=%]+""", RegexOption.IGNORE_CASE)
    /**
     * Not anchored, so it matches a BV id anywhere in a URL or page body.
     */
    private val BVID_RE = Regex("BV[0-9A-Za-z]{10}")

    // 自定义接口
    private val CUSTOM_URL_KEYS = arrayOf("url", "video", "video_url", "play", "play_url", "down_url", "src")
    /**
     * Key order sets priority, since pickImageUrls returns from the first key that yields URLs.
     */
    private val CUSTOM_IMAGE_KEYS =
        arrayOf("imageUrl", "image_url", "image_urls", "img_urls", "images", "image_list", "pics", "imageList")

    // 抖音
    private val AWEME_ID_RE = Regex("""(?:video|note|slides)/(\d{6,})|modal_id=(\d{6,})""")
    /**
     * Searches page bodies for a quoted aweme_id of at least six digits.
     */
    private val AWEME_ID_IN_BODY_RE = Regex("\"aweme_id\"\\s*:\\s*\"(\\d{6,})\"")

    // 快手
    private val KS_SRC_NO_MARK_RE = Regex("\"srcNoMark\"\\s*:\\s*\"([^\"]+)\"")
    /**
     * Fallback to srcNoMark; both capture up to the next quote.
     */
    private val KS_PHOTO_URL_RE = Regex("\"photoUrl\"\\s*:\\s*\"([^\"]+)\"")

    // 小红书
    private val XHS_URL_DEFAULT_RE = Regex("\"urlDefault\"\\s*:\\s*\"([^\"]+)\"")
    /**
     * Also used for images in xhsImageUrls, where urlDefault takes priority.
     */
    private val XHS_MASTER_URL_RE = Regex("\"masterUrl\"\\s*:\\s*\"([^\"]+)\"")

    /**
     * Lazy and dot-all, so it captures the first title element even when that spans lines.
     */
    private val TITLE_RE =
        Regex("""<title[^>]*>(.*?)</title>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    // 文件名里要换成 _ 的字符
    private val ILLEGAL_NAME_RE = Regex("""[\\/:*?"<>|\p{Cntrl}]""")
}
