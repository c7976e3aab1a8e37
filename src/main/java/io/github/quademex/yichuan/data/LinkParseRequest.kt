/*
 * Turns pasted share text into a ParsedLink by extracting the URL, detecting its platform and then
 * choosing a route by channel. The Custom channel uses only the user's endpoint and fails fast,
 * and Native uses only the platform's own parser. Otherwise a custom endpoint, if set, is tried
 * first, then the platform parser, then the bundled endpoint. When the last fallback also fails,
 * the platform parser's error is the one reported.
 */
package io.github.quademex.yichuan.data

import android.content.Context
import android.util.Log

/**
 * 解析入口：按解析通道选择接口，并调用 [LinkParser] 的工作函数。
 */
class LinkParseRequest(
    private val rawText: String,
    private val customEndpoint: String?,
    private val channel: ParseChannel,
    private val context: Context,
) {

    /** @throws LinkParseException 解析失败 */
    suspend operator fun invoke(): ParsedLink {
        val url = LinkParser.extractUrl(rawText)
            ?: throw LinkParseException(LinkErrorKind.NO_URL, "没找到链接。粘贴含链接的整段分享文案，或直接粘链接")
        val platform = LinkParser.detectPlatform(url)
        // A null or blank endpoint trims to an empty string, and every branch below treats that as
        // no custom endpoint being set.
        val endpoint = customEndpoint?.trim().orEmpty()
        val host = LinkParser.hostOf(url)
        val hasCustom = endpoint.isNotEmpty()
        Log.i(TAG, "parse: platform=$platform host=$host channel=$channel custom=$hasCustom")

        // 用户指定自定义接口：fail-fast，不静默降级
        if (channel == ParseChannel.Custom) {
            if (endpoint.isEmpty()) throw LinkParseException(
                LinkErrorKind.CONFIG_MISSING,
                "还没填自定义接口地址，去 设置 → 高级功能 → 解析接口 里填一条",
            )
            return LinkParser.parseCustom(endpoint, url)
        }

        // 用户指定平台直连：失败就直接报错
        if (channel == ParseChannel.Native) return LinkParser.parseNative(platform, url, context)

        // 默认自动：自定义接口 → 失败回退平台直连，平台直连失败不再回退自定义接口
        if (endpoint.isNotEmpty()) {
            try {
                return LinkParser.parseCustom(endpoint, url)
            } catch (cause: LinkParseException) {
                val why = if (platform == LinkPlatform.Unknown) "没有内置实现可退" else "退回内置实现"
                Log.w(TAG, "parse: 自定义接口失败 kind=${cause.kind}，$why")
                // An Unknown platform has no built-in parser to fall back to, so the custom
                // endpoint's own error is rethrown unchanged.
                if (platform == LinkPlatform.Unknown) throw cause
            }
        }
        // 平台直连失败回退内置第三方接口：不藏错——平台直连的失败原因照样报给用户
        return try {
            LinkParser.parseNative(platform, url, context)
        } catch (nativeCause: LinkParseException) {
            Log.w(TAG, "parse: 平台接口失败 kind=${nativeCause.kind} ${nativeCause.message}，转内置第三方接口")
            // UNSUPPORTED（没内置实现）不该被内置第三方接口掩盖——直接上报
            if (nativeCause.kind == LinkErrorKind.UNSUPPORTED) throw nativeCause
            try {
                // 内置第三方接口：平台接口挂了的兜底
                LinkParser.parseCustom(LinkParser.BUNDLED_PARSE_ENDPOINT, url, false)
            } catch (builtinCause: LinkParseException) {
                Log.w(TAG, "parse: 内置第三方接口也失败 ${builtinCause.message}")
                // The bundled endpoint's error is only logged; the caller sees the platform
                // parser's failure reason instead.
                throw nativeCause
            }
        }
    }

    private companion object {
        const val TAG = "LinkParse"
    }
}
