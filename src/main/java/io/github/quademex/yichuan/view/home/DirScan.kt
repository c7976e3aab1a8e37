package io.github.quademex.yichuan.view.home

/**
 * 一家音源资料夹的扫描结果：[dir] 是哪一家、哪些候选位置，[tracks] 是认出的加密音轨，
 * [unsupportedCount] 是认得但不支持的格式（.kgg、.mflac、.mgg），[otherFileCount] 是非音频文件。
 */
data class DirScan(
    val dir: VendorDir,
    val dirState: DirState,
    val tracks: List<Track>,
    val unsupportedCount: Int,
    val otherFileCount: Int,
)
