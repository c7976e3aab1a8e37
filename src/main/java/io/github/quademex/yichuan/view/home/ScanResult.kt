/*
 * Combines per-directory scan results into library-wide answers. Every property is recomputed from
 * dirs on each access, and nothing is cached.
 */
package io.github.quademex.yichuan.view.home

data class ScanResult(val dirs: List<DirScan>) {
    /**
     * Tracks are concatenated in directory order.
     */
    val tracks: List<Track> get() = dirs.flatMap { it.tracks }

    /**
     * True when at least one directory is readable, and false for an empty list.
     */
    val anyReadable: Boolean get() = dirs.any { it.dirState == DirState.READABLE }

    /** 全部音源都没被系统授予可读权限 */
    val allUnreadable: Boolean get() = dirs.isNotEmpty() && !anyReadable && unreadableDirs.isNotEmpty()

    /** 音源全部已不存在 */
    val allMissing: Boolean get() = dirs.isNotEmpty() && dirs.all { it.dirState == DirState.MISSING }

    /** 无法读取的资料夹 */
    val unreadableDirs: List<DirScan> get() = dirs.filter { it.dirState == DirState.UNREADABLE }

    /** 已不存在的资料夹 */
    val missingDirs: List<DirScan> get() = dirs.filter { it.dirState == DirState.MISSING }

    /** 本次扫描得到的、当前应用尚未适配的音频格式数量 */
    val unsupportedCount: Int get() = dirs.sumOf { it.unsupportedCount }

    /** 本次扫描忽略的非音频文件数量 */
    val otherFileCount: Int get() = dirs.sumOf { it.otherFileCount }
}
