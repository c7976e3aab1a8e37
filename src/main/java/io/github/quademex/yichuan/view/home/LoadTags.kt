package io.github.quademex.yichuan.view.home

import android.content.Context

/** 读 [converted] 的内嵌标签；读失败返回 null。阻塞——放在后台线程调用。 */
fun loadTags(context: Context, converted: Converted): TrackTags? =
    runCatching { readTrackTags(context, converted.uri) }.getOrNull()
