package io.github.quademex.yichuan.view.home

import android.net.Uri
import android.os.Environment
import io.github.quademex.yichuan.audio.LockKind
import java.io.File

/**
 * 各家默认的下载资料夹（相对外部存储根目录），每家第一个是主位置。
 */
val VENDOR_DIRS = listOf(
    VendorDir(LockKind.KGM, listOf("kgmusic/download", "KuGou")),
    VendorDir(LockKind.NCM, listOf("netease/cloudmusic/Music", "Download/netease/cloudmusic/Music")),
    VendorDir(LockKind.QMC, listOf("qqmusic/song")),
    VendorDir(LockKind.KWM, listOf("KuwoMusic/music")),
)

/** 向下最多走几层子资料夹。 */
private const val ScanDepth = 4

/** 认得、但这个应用不支持的格式的尾（不带点）。 */
private fun isUnsupported(ext: String): Boolean =
    ext == "kgg" || ext.startsWith("mflac") || ext.startsWith("mgg")

/** 普通（未加密）音频的尾：不算加密音轨，也不算「非音频文件」。 */
private val PlainAudio = setOf("mp3", "flac", "ogg", "m4a", "aac", "wav", "wma", "ape", "opus", "dff", "dsf", "amr")

/**
 * 逐家扫描 [VENDOR_DIRS]：认出的加密音轨、不支持的格式数、非音频文件数，以及每家资料夹的状态。
 *
 * 阻塞——放在后台线程调用。
 */
fun scanTracks(): ScanResult {
    val root = Environment.getExternalStorageDirectory()
    return ScanResult(VENDOR_DIRS.map { scanDir(root, it) })
}

private fun scanDir(root: File, dir: VendorDir): DirScan {
    val present = dir.candidates.map { File(root, it) }.filter { it.isDirectory }
    if (present.isEmpty()) return DirScan(dir, DirState.MISSING, emptyList(), 0, 0)
    // A folder that exists but cannot be listed was not opened to this app.
    val readable = present.filter { it.listFiles() != null }
    if (readable.isEmpty()) return DirScan(dir, DirState.UNREADABLE, emptyList(), 0, 0)

    val seen = HashSet<String>()
    val tracks = mutableListOf<Track>()
    var unsupported = 0
    var other = 0
    for (folder in readable) {
        for (file in folder.walkTopDown().maxDepth(ScanDepth)) {
            if (!file.isFile || !seen.add(file.absolutePath)) continue
            val kind = LockKind.of(file.name)
            val ext = file.extension.lowercase()
            when {
                kind != null -> tracks += Track(file.absolutePath, file.name, file.length(), kind, Uri.fromFile(file))
                isUnsupported(ext) -> unsupported++
                ext in PlainAudio -> Unit
                else -> other++
            }
        }
    }
    tracks.sortBy { it.name.lowercase() }
    return DirScan(dir, DirState.READABLE, tracks, unsupported, other)
}
