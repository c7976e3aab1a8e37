package io.github.quademex.yichuan.view.home

import android.content.Context

/** Re-enumerates the converted files after a delete. */
suspend fun queryConvertedAfterDelete(appContext: Context): List<Converted>?
    = queryConverted(appContext)
