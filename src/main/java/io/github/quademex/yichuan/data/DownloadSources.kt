/*
 * Turns one download URL into an ordered list of sources to try. build checks the mirror switch,
 * then rawPath, then isMirrorable, and always adds the direct URL at the front or the back.
 */
package io.github.quademex.yichuan.data

import java.net.URI

/**
 * 下载源策略。
 * - raw.githubusercontent.com / raw|blob 路径 → 用 jsDelivr
 * - 其它 GitHub 直链 → 套你配置的镜像前缀
 * - 镜像关闭 → 始终直连
 */
object DownloadSources {

    /** 镜像支持的 github 域名（精确或子域匹配）。 */
    private val MIRRORABLE_HOSTS = listOf("github.com", "githubusercontent.com", "github-releases.githubusercontent.com")

    data class Source(val url: String, val label: String, val mirror: Boolean)

    fun isMirrorable(url: String): Boolean {
        // A URL that fails to parse or has no host gives an empty host and is never mirrored.
        // Subdomains also match, so objects.githubusercontent.com qualifies.
        val host = runCatching { URI(url).host }.getOrNull().orEmpty().lowercase()
        if (host.isEmpty()) return false
        return MIRRORABLE_HOSTS.any { host == it || host.endsWith(".$it") }
    }

    /**
     * 生成按顺序：[镜像…, 直连]（默认；直连当 fallback）或 [直连, …镜像]（`directFirst = true`）。
     */
    fun build(
        url: String,
        mirrorOn: Boolean,
        mirrorRaw: String,
        directFirst: Boolean = false,
    ): List<Source> {
        val direct = Source(url, "", false)
        if (!mirrorOn) return listOf(direct)

        // raw / blob 路径 → jsDelivr
        val rp = rawPath(url)
        // Raw and blob paths take priority over prefix mirrors. A non-GitHub URL gets no mirror,
        // so only the direct source is left.
        val primary: List<Source> = when {
            rp != null -> listOf(Source(jsdelivr(rp), "jsDelivr", true))

            // Each label is the prefix's 1-based position in the list.
            isMirrorable(url) -> mirrorPrefixes(mirrorRaw).mapIndexed { i, pre ->
                Source(join(pre, url), "${i + 1}", true)
            }

            else -> emptyList()
        }
        return if (directFirst) listOf(direct) + primary else primary + listOf(direct)
    }

    private data class RawPath(val user: String, val repo: String, val ref: String, val path: String)

    private fun rawPath(url: String): RawPath? {
        val u = runCatching { URI(url) }.getOrNull() ?: return null
        val host = (u.host ?: "").lowercase()
        val s = (u.path ?: "").trim('/').split('/').filter { it.isNotEmpty() }
        return when {
            // For raw.githubusercontent.com/u/r/main/a/b.txt the segments are u, r, main, a,
            // b.txt, which gives ref main and path a/b.txt. In a github.com raw or blob URL the
            // ref moves to the fourth segment, and an empty host is accepted too.
            host == "raw.githubusercontent.com" && s.size >= 4 ->
                RawPath(s[0], s[1], s[2], s.drop(3).joinToString("/"))

            (host == "github.com" || host == "") && s.size >= 5 && s[2] in setOf("raw", "blob") ->
                RawPath(s[0], s[1], s[3], s.drop(4).joinToString("/"))

            else -> null
        }
    }

    private fun jsdelivr(p: RawPath) =
        "https://cdn.jsdelivr.net/gh/${p.user}/${p.repo}@${p.ref}/${p.path}"

    private fun join(prefix: String, url: String) = prefix.trimEnd('/') + "/" + url.removePrefix("/")
}
