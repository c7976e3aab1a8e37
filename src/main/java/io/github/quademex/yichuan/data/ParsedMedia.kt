package io.github.quademex.yichuan.data

/** 作品里的一个可下载文件。 */
data class ParsedMedia(
    val kind: MediaKind,
    val url: String,
    val ext: String,
    val mimeType: String,
    /** 对人可读的说明，缺省为空。 */
    val note: String = "",
)
