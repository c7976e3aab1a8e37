package io.github.quademex.yichuan.view.settings

import android.content.Context
import io.github.quademex.yichuan.view.home.Converted
import io.github.quademex.yichuan.view.home.queryConverted

/** 加载已转换结果列表。 */
internal suspend fun loadConverted(context: Context): List<Converted> =
    queryConverted(context)
