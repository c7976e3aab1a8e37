package io.github.quademex.yichuan.audio

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.IOException
import java.io.OutputStream

/**
 * Writes files into the app's output folder 下载/易川/<subfolder> through MediaStore. A file stays
 * pending (hidden from other apps) until [publish]; [abort] removes it.
 */
object MediaStoreOutput {
    /** The app's folder under the system Download directory. */
    const val ROOT = "易川"

    /** A file being written: [stream] takes the bytes, [displayName] is the name the store kept. */
    class Handle(val uri: Uri, val displayName: String, val stream: OutputStream)

    /** The relative path of [relSubdir] inside the output folder, as MediaStore stores it. */
    fun relativePath(relSubdir: String): String =
        "${Environment.DIRECTORY_DOWNLOADS}/$ROOT/$relSubdir/"

    fun create(context: Context, displayName: String, mime: String, relSubdir: String): Handle {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath(relSubdir))
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("系统没让建文件：$displayName")
        val stream = try {
            resolver.openOutputStream(uri) ?: throw IOException("打不开输出流：$displayName")
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
        // The store may rename on a clash ("a (1).mp4"), so the kept name is read back.
        val kept = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        return Handle(uri, kept ?: displayName, stream)
    }

    /** Makes the finished file visible. */
    fun publish(context: Context, handle: Handle) {
        val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        context.contentResolver.update(handle.uri, values, null, null)
    }

    /** Drops a file that was not finished. */
    fun abort(context: Context, handle: Handle) {
        runCatching { handle.stream.close() }
        runCatching { context.contentResolver.delete(handle.uri, null, null) }
    }

    /** The folder as the user sees it, e.g. 下载/易川/图片. */
    fun humanDir(relSubdir: String): String = "下载/$ROOT/$relSubdir"
}
