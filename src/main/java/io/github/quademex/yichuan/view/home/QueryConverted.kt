package io.github.quademex.yichuan.view.home

import android.content.ContentUris
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import io.github.quademex.yichuan.audio.MediaStoreOutput

/**
 * 列出「下载/易川」（含子资料夹）里的音频文件，新的在前。系统不给查时返回空表。
 *
 * 阻塞——放在后台线程调用。
 */
fun queryConverted(context: Context): List<Converted> {
    val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    val projection = arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_ADDED,
    )
    val selection = "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? AND ${MediaStore.MediaColumns.MIME_TYPE} LIKE ?"
    val args = arrayOf("${Environment.DIRECTORY_DOWNLOADS}/${MediaStoreOutput.ROOT}/%", "audio/%")
    val out = mutableListOf<Converted>()
    context.contentResolver.query(
        collection, projection, selection, args, "${MediaStore.MediaColumns.DATE_ADDED} DESC",
    )?.use { c ->
        while (c.moveToNext()) {
            out += Converted(
                uri = ContentUris.withAppendedId(collection, c.getLong(0)),
                displayName = c.getString(1) ?: continue,
                bytes = c.getLong(2),
                addedAtSeconds = c.getLong(3),
            )
        }
    }
    return out
}
