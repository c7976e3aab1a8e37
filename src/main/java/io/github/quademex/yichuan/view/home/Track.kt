package io.github.quademex.yichuan.view.home

import android.net.Uri
import io.github.quademex.yichuan.audio.LockKind

/**
 * 一首待转换的加密音轨。[key] 在一次扫描里唯一（扫到的文件是绝对路径，自选的是 uri 串），
 * [bytes] 是源文件大小（读不到时为 0），[uri] 用来打开源文件。
 */
data class Track(
    val key: String,
    val name: String,
    val bytes: Long,
    val kind: LockKind,
    val uri: Uri,
)
