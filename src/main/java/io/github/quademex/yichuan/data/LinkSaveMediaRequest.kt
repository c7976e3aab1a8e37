/*
 * Downloads one parsed media item into a pending MediaStore entry and publishes it. The entry is
 * created first, then an HTTP connection is opened and its body is copied through copyBounded
 * before publishing. Any failure after the entry exists aborts it. Cancellation is rethrown, and
 * other errors become a ❌ line.
 */
package io.github.quademex.yichuan.data

import android.content.Context
import android.util.Log
import io.github.quademex.yichuan.audio.MediaStoreOutput
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

/**
 * 保存单个媒体到「下载/易川」。文件落地细节在 [MediaStoreOutput]，本类只负责
 * 把远端字节写到事务句柄、提交发布。成功/失败收敛成可给用户看的中文一行
 * （✅/❌ 开头）。
 *
 * 落地用事务句柄：失败时 abort，半截文件不会出现在下载列表。
 */
class LinkSaveMediaRequest(
    private val media: ParsedMedia,
    private val context: Context,
    private val parsed: ParsedLink,
    private val seq: Int,
) {

    @Suppress("SwallowedException")
    suspend operator fun invoke(): String {
        // Animated items go into the video folder along with Video.
        val folder = if (media.kind == MediaKind.Image) "图片" else "视频"
        val sink = try {
            MediaStoreOutput.create(
                context,
                LinkParser.downloadNameFor(parsed, media, seq),
                media.mimeType,
                folder,
            )
        } catch (cause: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into a failure message.
            throw cause
        } catch (cause: Throwable) {
            Log.w(TAG, "save: 建不了文件 ${cause.javaClass.simpleName}: ${cause.message}")
            return "❌ 没保存下来：建不了文件，检查存储空间后重试"
        }
        var connection: HttpURLConnection? = null
        return try {
            // 视频不带 Referer
            val referer = if (media.kind == MediaKind.Video) null
            else LinkParser.refererForMedia(parsed.platform)
            connection = LinkParser.openBinary(media.url, parsed.platform, referer)
            val status = connection.responseCode
            Log.i(TAG, "save: HTTP $status host=${LinkParser.hostOf(media.url)} kind=${media.kind}")
            // A non-2xx status throws into the catch below, so the entry is aborted and the user
            // gets the generic ❌ line.
            if (status !in 200..299) {
                throw LinkParseException(LinkErrorKind.NETWORK, "下载返回 HTTP $status")
            }
            // Both streams are closed by use before publish runs.
            connection.inputStream.use { source ->
                sink.stream.use { target ->
                    LinkParser.copyBounded(source, target, media.kind)
                }
            }
            MediaStoreOutput.publish(context, sink)
            "✅ 已保存到 ${MediaStoreOutput.humanDir(folder)}/${sink.displayName}"
        } catch (t: Throwable) {
            // Abort runs before the cancellation check, so a cancelled download also leaves no
            // partial entry.
            MediaStoreOutput.abort(context, sink)
            if (t is CancellationException) throw t // 协程取消必须上报
            Log.w(TAG, "save: 失败 ${t.javaClass.simpleName}", t)
            "❌ 没保存下来，检查网络或存储空间后重试"
        } finally {
            // The connection is still null if openBinary threw.
            connection?.disconnect()
        }
    }

    private companion object {
        const val TAG = "LinkParse"
    }
}
