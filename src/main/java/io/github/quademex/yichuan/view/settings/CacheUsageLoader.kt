package io.github.quademex.yichuan.view.settings

import android.content.Context

/** 读取应用缓存占用。 */
internal suspend fun loadAppCacheUsage(context: Context): Pair<Long, Int> =
    appCacheUsage(context)
