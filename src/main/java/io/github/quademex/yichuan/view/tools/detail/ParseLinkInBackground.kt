/*
 * Reads the custom endpoint on the IO dispatcher, then runs the parse request with the pasted
 * link. A success goes into parsed, and a failure becomes a readable message in parseError. For
 * LinkParseException, showEndpointHint is set true only for PARSE_FAILED. Cancellation is
 * rethrown. parsing is reset to false on every path, including cancellation.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import io.github.quademex.yichuan.data.LinkErrorKind
import io.github.quademex.yichuan.data.LinkParseException
import io.github.quademex.yichuan.data.LinkParseRequest
import io.github.quademex.yichuan.data.ParseChannel
import io.github.quademex.yichuan.data.ParsedLink

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 解析当前粘贴的链接，结果写回共享状态。 */
internal suspend fun parseLinkInBackground(
    channel: ParseChannel,
    applicationContext: Context,
    link: MutableState<String>,
    parsed: MutableState<ParsedLink?>,
    parseError: MutableState<String?>,
    showEndpointHint: MutableState<Boolean>,
    parsing: MutableState<Boolean>,
) {
    try {
        val endpoint = withContext(Dispatchers.IO) { customEndpoint(applicationContext) }
        parsed.value = LinkParseRequest(link.value, endpoint, channel, applicationContext)()
    } catch (e: LinkParseException) {
        Log.w("LinkParseTool", "解析失败 kind=${e.kind} message=${e.message}", e)
        parseError.value = humanError(e.kind, e.message)
        // 只在解析失败（PARSE_FAILED）时提示去填自建地址。
        showEndpointHint.value = e.kind == LinkErrorKind.PARSE_FAILED
    } catch (e: Throwable) {
        // Cancellation (the screen left) is passed on, not shown as a failure.
        if (e is CancellationException) throw e
        // 其他未预期异常也兜成可读文案。
        Log.w("LinkParseTool", "解析失败（未预期异常）", e)
        parseError.value = "没取到内容，稍后重试或换个链接"
    } finally {
        // Runs on success, on failure and on cancellation, so the in-progress flag never stays
        // set.
        parsing.value = false
    }
}
