/*
 * Saves the download task list as a JSON array so the list can be rebuilt after a restart. save
 * turns each task into JSON through toJson and replaces the file by renaming a temp file over it.
 * load reads the file back through fromJson and drops any entry that cannot be rebuilt. workDir
 * may be on external storage, but the store file always stays under the internal filesDir.
 */
package io.github.quademex.yichuan.data

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 下载任务登记表（重启后恢复任务列表用）。
 * 文件放在内部 filesDir/download/tasks.json。
 */
object DownloadTaskStore {

    private const val TAG = "DownloadTaskStore"
    private const val FILE_NAME = "tasks.json"

    /** 下载工作区。优先放外部目录，拿不到外部目录就回退到内部 filesDir。 */
    fun workDir(context: Context): File {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // filesDir is used then.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, "download").apply { mkdirs() }
    }

    private fun storeFile(context: Context): File {
        // This path is always internal, whatever directory workDir picked.
        val dir = File(context.filesDir, "download").apply { mkdirs() }
        return File(dir, FILE_NAME)
    }

    fun load(context: Context): List<DownloadTask> {
        val file = storeFile(context)
        // A missing file means nothing has been saved yet, so load returns an empty list.
        if (!file.exists()) return emptyList()
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { runCatching { fromJson(arr.getJSONObject(it)) }.getOrNull() }
        } catch (e: Throwable) {
            // Reaching here means the whole file was unreadable or not a JSON array, and every
            // task is lost. A single bad entry is instead skipped by runCatching and mapNotNull
            // above.
            Log.w(TAG, "任务记录读取失败，按空列表处理", e)
            emptyList()
        }
    }

    /** 先写临时文件再改名替换；改名失败就直接写正式文件。 */
    fun save(context: Context, tasks: List<DownloadTask>) {
        val file = storeFile(context)
        // The temp file is in the same directory, so the rename never moves data across
        // filesystems.
        val tmp = File(file.parentFile, "$FILE_NAME.tmp")
        try {
            val arr = JSONArray()
            tasks.forEach { arr.put(toJson(it)) }
            tmp.writeText(arr.toString())
            // The old file is deleted first so the rename has no existing target.
            if (file.exists()) file.delete()
            if (!tmp.renameTo(file)) {
                // The fallback writes the target directly, so a crash during this write can leave
                // a partial file.
                file.writeText(arr.toString())
                tmp.delete()
            }
        } catch (e: Throwable) {
            // Failures are only logged; the caller gets no signal that the tasks were not saved.
            Log.w(TAG, "任务记录写入失败", e)
        }
    }

    private fun toJson(t: DownloadTask): JSONObject = JSONObject().apply {
        put("id", t.id)
        put("url", t.url)
        put("name", t.fileName)
        put("mime", t.mime)
        put("total", t.total)
        put("done", t.done)
        put("status", t.status.name)
        put("threads", t.threads)
        put("mirror", t.mirror)
        put("directFirst", t.directFirst)
        put("error", t.error)
        put("saved", t.savedName)
        put("uri", t.savedUri)
    }

    private fun fromJson(o: JSONObject): DownloadTask? {
        val id = o.optString("id")
        val url = o.optString("url")
        // Returning null here makes load's mapNotNull drop this entry.
        if (id.isBlank() || url.isBlank()) {
            Log.w(TAG, "任务记录缺 id/url，跳过这一条")
            return null
        }
        return DownloadTask(
            id = id,
            url = url,
            fileName = o.optString("name", "download"),
            mime = o.optString("mime", "application/octet-stream"),
            total = o.optLong("total", 0L),
            done = o.optLong("done", 0L),
            // 除 DONE / FAILED 外一律按"暂停"恢复。
            status = when (o.optString("status")) {
                DownloadTask.Status.DONE.name -> DownloadTask.Status.DONE
                DownloadTask.Status.FAILED.name -> DownloadTask.Status.FAILED
                else -> DownloadTask.Status.PAUSED
            },
            threads = o.optInt("threads", 2),
            mirror = o.optBoolean("mirror", false),
            directFirst = o.optBoolean("directFirst", false),
            error = o.optString("error", ""),
            savedName = o.optString("saved", ""),
            savedUri = o.optString("uri", ""),
        )
    }
}
