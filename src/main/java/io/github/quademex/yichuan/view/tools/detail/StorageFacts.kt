/*
 * Takes a one-shot snapshot of RAM, swap and storage volumes. read gets memory figures from
 * ActivityManager, swap figures from /proc/meminfo, and volumes from readVolumes. readVolumes
 * passes each candidate path to addVolume, which measures it with StatFs and keeps only the first
 * entry for each total:free pair, so the order in which paths are added decides which label
 * survives. A missing service, an unreadable path or an unreadable file gives zeros or a missing
 * row instead of an exception.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import java.io.File

/** 内存 + 存储的只读快照。 */
internal class StorageFacts(
    val volumes: List<VolumeView>,
    val memTotal: Long,
    val memAvail: Long,
    val memThreshold: Long,
    val isLowRam: Boolean,
    val swapTotal: Long,
    val swapFree: Long,
) {
    companion object {
        fun read(context: Context): StorageFacts {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // If the ActivityManager service is unavailable, getMemoryInfo is never called, and
            // the MemoryInfo default field values are reported.
            val mi = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
            val (swapTotal, swapFree) = readSwap()
            return StorageFacts(
                volumes = readVolumes(context),
                memTotal = mi.totalMem,
                memAvail = mi.availMem,
                memThreshold = mi.threshold,
                // isLowRamDevice 是厂商 / 系统的判定
                isLowRam = am?.isLowRamDevice == true,
                swapTotal = swapTotal,
                swapFree = swapFree,
            )
        }

        private fun readVolumes(context: Context): List<VolumeView> {
            // Insertion order is kept, so internal storage, added first, is listed first and wins
            // any duplicate capacity key.
            val out = LinkedHashMap<String, VolumeView>() // key=总容量:剩余，去重用
            // 主分区：内部存储永远在
            addVolume(out, "内部存储", Environment.getDataDirectory().absolutePath)

            val sm = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+：存储卷正统枚举，带描述和可移除标记
                sm?.storageVolumes.orEmpty().forEach { vol ->
                    val dir = vol.directory ?: return@forEach // 没有路径的卷跳过
                    val label = when {
                        vol.isRemovable -> "可移除存储"
                        vol.isPrimary -> "共享存储"
                        else -> "存储卷"
                    }
                    addVolume(out, "$label（${vol.getDescription(context)}）", dir.absolutePath)
                }
            } else {
                // API 30 以下只能问应用挂载点，再上溯到卷根（路径形如 /storage/XXXX-XXXX/Android/data/我们/files）
                for (dir in context.getExternalFilesDirs(null).filterNotNull()) {
                    // Walks up the parents to the directory whose parent is /storage. For example,
                    // /storage/XXXX-XXXX/Android/data/pkg/files resolves to /storage/XXXX-XXXX. If
                    // no such ancestor exists, the app directory itself is measured.
                    val root = generateSequence(dir) { it.parentFile }
                        .firstOrNull { it.parentFile?.path == "/storage" } ?: dir
                    addVolume(out, "共享存储", root.absolutePath)
                }
            }
            return out.values.toList()
        }

        /** 同一个分区可能被多个挂载点引用，用总容量+剩余空间去重。 */
        private fun addVolume(out: LinkedHashMap<String, VolumeView>, label: String, path: String) {
            // A path that StatFs cannot open is skipped without adding a row.
            val stat = runCatching { StatFs(path) }.getOrNull() ?: return
            val total = stat.blockCountLong * stat.blockSizeLong
            val free = stat.availableBlocksLong * stat.blockSizeLong
            // Volumes that report zero total blocks are left out.
            if (total <= 0) return
            // 主分区和某个外部卷可能是同一块盘——按容量+剩余去重，别列两行一样的卷
            out.putIfAbsent("$total:$free", VolumeView(label, path, total, free))
        }

        /**
         * Parses lines such as "SwapTotal:  2097148 kB": the first token after the colon is read
         * in kB and multiplied by 1024, giving 2147479552 bytes. A missing key reads as 0, and a
         * file that cannot be read gives 0 to 0.
         */
        private fun readSwap(): Pair<Long, Long> = runCatching {
            val txt = File("/proc/meminfo").readText()
            fun kb(key: String) = txt.lineSequence().firstOrNull { it.startsWith(key) }
                ?.substringAfter(':')?.trim()?.substringBefore(' ')?.toLongOrNull() ?: 0L
            kb("SwapTotal") * 1024 to kb("SwapFree") * 1024
        }.getOrDefault(0L to 0L)
    }
}
