package io.github.quademex.yichuan.view.home

import android.content.Context

/** Lists the converted files. */
suspend fun queryConvertedList(appContext: Context): List<Converted>?
    = queryConverted(appContext)
