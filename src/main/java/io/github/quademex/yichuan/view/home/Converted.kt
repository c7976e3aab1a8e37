package io.github.quademex.yichuan.view.home

import android.net.Uri

/** 输出资料夹「下载/易川」里的一个音频文件：[bytes] 是大小，[addedAtSeconds] 是入库时间（秒）。 */
data class Converted(
    val uri: Uri,
    val displayName: String,
    val bytes: Long,
    val addedAtSeconds: Long,
)
