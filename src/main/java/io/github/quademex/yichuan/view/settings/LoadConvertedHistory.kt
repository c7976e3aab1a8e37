package io.github.quademex.yichuan.view.settings

import android.content.Context
import io.github.quademex.yichuan.view.home.Converted
import io.github.quademex.yichuan.view.home.queryConverted

/** 下载历史：复用首页的 queryConverted。 */
fun loadConvertedHistory(context: Context): List<Converted> = queryConverted(context)
