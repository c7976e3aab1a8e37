package io.github.quademex.yichuan.view.home

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import io.github.quademex.yichuan.audio.LockKind
import java.io.File

/**
 * 把用「从任意位置选文件」选过的 [uris] 变成音轨：名字和大小向系统查，查不到就用 uri 的末段、大小记 0。
 * 名字认不出是哪一家的跳过。
 *
 * 阻塞——放在后台线程调用。
 */
fun loadPickedTracks(context: Context, uris: List<String>): List<Track> = uris.mapNotNull { raw ->
    val uri = Uri.parse(raw)
    var name: String? = null
    var bytes = 0L
    if (uri.scheme == ContentResolver.SCHEME_FILE) {
        val file = File(uri.path ?: return@mapNotNull null)
        name = file.name
        bytes = file.length()
    } else {
        runCatching {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    name = c.getString(0)
                    if (!c.isNull(1)) bytes = c.getLong(1)
                }
            }
        }
    }
    val shown = name ?: uri.lastPathSegment ?: return@mapNotNull null
    val kind = LockKind.of(shown) ?: return@mapNotNull null
    Track(raw, shown.substringAfterLast('/'), bytes.coerceAtLeast(0), kind, uri)
}
